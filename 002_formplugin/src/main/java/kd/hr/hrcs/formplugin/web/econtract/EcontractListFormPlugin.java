/*
 * Runs three test operations on a contract-template edit form and hands a saved record back to its
 * caller. Each operation first resolves the uploaded template's URL through getUrl. "keywordcheck"
 * sends that URL to the remote keyWordCheck service and shows the response as JSON. "matchword"
 * runs the same check, then matches its success words against the "hlcm_contractapplybase" entity.
 * "wordmapping" opens a modal mapping form seeded with this form's own custom parameters. After a
 * successful save, a form opened with a "preContractNo" parameter returns the new primary key to
 * its parent and closes.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.econtract.CheckVariableResp;
import kd.hr.hbp.common.model.econtract.KeyWordMappingParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class EcontractListFormPlugin extends HRDataBaseEdit {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (HRStringUtils.equals(formOperate.getOperateKey(), "keywordcheck")){
            String url = getUrl();

            CheckVariableResp resp = (CheckVariableResp) HRMServiceHelper
                        .invokeBizService("hrmp", "hrcs", "IHRCSKeywordMappingService", "keyWordCheck", new Object[]{url,true});

            getView().showMessage(SerializationUtils.toJsonString(resp));

        }else if (HRStringUtils.equals(formOperate.getOperateKey(),"matchword")){

            String url = getUrl();

            // Runs the same keyword check as "keywordcheck", because matchingVariable takes the
            // words that check accepted rather than the URL.
            CheckVariableResp resp = (CheckVariableResp) HRMServiceHelper
                    .invokeBizService("hrmp", "hrcs", "IHRCSKeywordMappingService", "keyWordCheck", new Object[]{url,true});

            KeyWordMappingParam result = (KeyWordMappingParam) HRMServiceHelper
                    .invokeBizService("hrmp", "hrcs", "IHRCSKeywordMappingService", "matchingVariable", new Object[]{resp.getSuccessWords(),"hlcm_contractapplybase"});

            getView().showMessage(SerializationUtils.toJsonString(result));

        }else if (HRStringUtils.equals(formOperate.getOperateKey(),"wordmapping")){
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("kdtest_wordmappingtest");

            // The parent's parameters are copied first, so any key put below (formnumber,
            // attamchmentPath, etc.) replaces a same-named inherited value.
            Map<String, Object> params = new HashMap<>(16);
            // 原来的自定义参数
            Map<String, Object> originalCustParams = getView().getFormShowParameter().getCustomParams();
            // 放入新加的参数
            params.putAll(originalCustParams);
            String url = getUrl();
            params.put("formnumber","hlcm_contracttemplate");
            params.put("attamchmentPath", url);
            params.put("isTempFile",true);
            params.put("configEnter", true);
            // Maps the entity number offered for mapping to its localized display name, passed to
            // the opened form as "mappingEntity".
            HashMap<String, String> mainEntity = new HashMap<>();
            mainEntity.put("hlcm_contractapplybase",ResManager.loadKDString("签署申请单","TplVariableConfigPlugin_8","hrmp-hrcs-formplugin",new Object[0]));
            params.put("mappingEntity",mainEntity);

            fsp.setCustomParams(params);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(fsp);
        }

    }


    /**
     * Resolves the URL of the first attachment in the "attachmentpanelap" panel; with no
     * attachment it shows an error notification and returns an empty string.
     */
    private String getUrl(){
        AttachmentPanel attachmentPanel = getView().getControl("attachmentpanelap");
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        if (attachmentData.size() < 1){
            getView().showErrorNotification(ResManager.loadKDString("请先上传合同模板，再进行配置模板字段。","TemplateFormPlugin_1","",new Object[0]));
            return "";
        }
        String url = (String) attachmentData.get(0).get("url");
        // A URL containing "tempfile/download.do" is used as is; any other URL is replaced by the
        // first attachment stored for "hrcs_contractest" under the current record's primary key.
        boolean isTempFIle = url.contains("tempfile/download.do");
        if (!isTempFIle){
            List<Map<String, Object>> list = AttachmentServiceHelper.getAttachments("hrcs_contractest",
                    getModel().getDataEntity().getPkValue(), "attachmentpanelap");
            url = (String) list.get(0).get("url");
        }
        return url;
    }

    /**
     * 操作后事件
     *
     * @param afterDoOperationEventArgs 参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String preContractNo = (String) getView().getFormShowParameter().getCustomParam("preContractNo");
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only a save on a form opened with a non-empty "preContractNo" parameter reports back;
        // all other operations and plain saves leave the form open.
        if (HRStringUtils.isNotEmpty(preContractNo) && "save".equals(operateKey)) {
            Map<Object, Object> resultMap = Maps.newHashMapWithExpectedSize(16);
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            // With no successful primary key the save did not go through, so the form stays open
            // and nothing is returned.
            if (successPkIds.size() == 0){
                return;
            }
            // The parent gets a fixed "abolishsignflow" flag of "1", the first saved primary key
            // and the same preContractNo it passed in.
            resultMap.put("abolishsignflow", "1");
            resultMap.put("operationResult", successPkIds.get(0));
            resultMap.put("preContractNo", preContractNo);
            getView().returnDataToParent(resultMap);
            getView().close();
        }
    }
}
