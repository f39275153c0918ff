/*
 * Test variant of the keyword mapping form. Once the base binding has filled the entry rows, it
 * sends the attachment path to the keyword mapping service to check the Word document. It then has
 * the service match the words that passed against variables of hlcm_contractapplybase, and writes
 * the matched variable id and language into the row with the same keyword. On the savetest
 * operation it gathers the header ids and all rows into a KeyWordMappingParam, saves them through
 * saveContempMapping and closes the view.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.econtract.CheckVariableResp;
import kd.hr.hbp.common.model.econtract.KeyWordMappingEntryParam;
import kd.hr.hbp.common.model.econtract.KeyWordMappingParam;

public class WordMappingTestPlugin extends KeywordMappingPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Entry rows are read after super.afterBindData, which is where they get filled.
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");

        String url = (String)this.getView().getFormShowParameter().
            getCustomParam("attamchmentPath");

        //调用关键字校验服务解析word
        CheckVariableResp resp =(CheckVariableResp)HRMServiceHelper.invokeBizService(
            "hrmp", "hrcs", "IHRCSKeywordMappingService", "keyWordCheck",
            new Object[]{url, true});
        // If the check fails, the whole response is shown as JSON and no row is matched.
        if (!resp.getCheckResult()){
            this.getView().showMessage(SerializationUtils.toJsonString(resp));
            return;
        }
        KeyWordMappingParam result =(KeyWordMappingParam)HRMServiceHelper.invokeBizService(
            "hrmp", "hrcs", "IHRCSKeywordMappingService", "matchingVariable",
            new Object[]{resp.getSuccessWords(), "hlcm_contractapplybase"});
        List<KeyWordMappingEntryParam> entryParam = result.getEntryParam();
        // Rows are matched by exact equality of wordfield, and the first matching result entry
        // wins. Rows with no match keep whatever variable and language they already had.
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject dynamicObject = entryentity.get(i);
            String keyWord = dynamicObject.getString("wordfield");
            for (KeyWordMappingEntryParam wordMappingEntryParam : entryParam) {
                String wordField = wordMappingEntryParam.getWordField();
                if (keyWord.equals(wordField)){
                    this.getModel().setValue("variableid",wordMappingEntryParam.getCommonVarId(),i);
                    this.getModel().setValue("multlang",wordMappingEntryParam.getLang(),i);
                    break;
                }
            }
        }
        // Values were set by row index, so the entry grid is refreshed to show them.
        this.getView().updateView("entryentity");
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        // Only savetest is handled here; every other operation goes through unchanged.
        if(StringUtils.equals("savetest",formOperate.getOperateKey())){
            KeyWordMappingParam keyWordMappingParam = new KeyWordMappingParam();
            DynamicObject dataEntity = this.getModel().getDataEntity();
            String formnumber = dataEntity.getString("formnumber");
            Long contempMainId = dataEntity.getLong("contempmainid");
            Long contempVid = dataEntity.getLong("contempid");
            keyWordMappingParam.setMainEntityNumber(formnumber);
            keyWordMappingParam.setContempVid(contempVid);
            keyWordMappingParam.setMainContempId(contempMainId);
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            ArrayList<KeyWordMappingEntryParam> arrayList = Lists.newArrayListWithCapacity(16);
            for (DynamicObject dynamicObject : entryentity) {
                KeyWordMappingEntryParam wordMappingEntryParam = new KeyWordMappingEntryParam();
                String keyWord = dynamicObject.getString("wordfield");
                DynamicObject variableObject = dynamicObject.getDynamicObject("variableid");
                // A row with no variable chosen is sent with id 0.
                Long  variableId = 0L;
                if (variableObject!=null){
                    variableId = variableObject.getLong("id");
                }
                String lang = dynamicObject.getString("multlang");
                wordMappingEntryParam.setWordField(keyWord);
                wordMappingEntryParam.setCommonVarId(variableId);
                wordMappingEntryParam.setLang(lang);
                arrayList.add(wordMappingEntryParam);
            }
            keyWordMappingParam.setEntryParam(arrayList);
            // The service's return value is not read, and the view closes straight after the call.
            HRMServiceHelper.invokeBizService(
                "hrmp", "hrcs", "IHRCSKeywordMappingService", "saveContempMapping",
                new Object[]{keyWordMappingParam});
            this.getView().close();
        }
    }
}
