/*
 * Edits how each template variable found in an uploaded .docx contract template maps either to a
 * business-object field or to a custom key, one entry row per variable. createNewData loads a
 * saved mapping for the form number and template id. When nothing was loaded, afterCreateNewData
 * reads the document, builds one row per keyword (reusing mappings from the "nowContempid"
 * template where they exist) and locks the mapping buttons on malformed rows. The two mapping
 * operations open modal dialogs, and closedCallBack writes the chosen result into the current row.
 * Two page-cache flags, "isChange" and "saveClose", decide whether closing asks the user to
 * confirm discarding edits.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.econtract.HRWordUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.econtract.EContractServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.econtract.KeywordMappingServiceHelper;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

public class KeywordMappingPlugin extends HRDataBaseEdit {

    private final static Log LOGGER = LogFactory.getLog(KeywordMappingPlugin.class);

    /**
     * Loads the saved mapping before the model is built, unless "contempid" is the Integer 0; a
     * Long 0 or a null id still triggers a load. If the helper returns null, the framework's empty
     * entity is kept, so the form opens with id 0 and afterCreateNewData builds the rows from the
     * document.
     */
    @Override
    public void createNewData(BizDataEventArgs evt) {
       super.createNewData(evt);
        FormShowParameter showParameter = this.getView().getFormShowParameter();

        Object conTemplateId = showParameter.getCustomParam("contempid");
        LOGGER.info("conTemplateId={}",conTemplateId);
        if(!(conTemplateId instanceof Integer && String.valueOf(conTemplateId).equals("0"))){
            String formNumber = (String) showParameter.getCustomParam("formnumber");
            LOGGER.info("formNumber={}",formNumber);
            DynamicObject formDy = KeywordMappingServiceHelper.loadKeywordMapping(formNumber, conTemplateId);

            if (!Objects.isNull(formDy)) {
                evt.setDataEntity(formDy);
            }
        }


    }


    /**
     * An id of 0 means createNewData found no stored record, so rows are built from the template
     * file and the header fields are filled in. Otherwise the saved rows are shown, with their
     * display text rebuilt.
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        IDataModel model = this.getModel();
        Long formId = (Long) model.getValue("id");
        if (formId.equals(0L)) {
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Object conTemplateId = showParameter.getCustomParam("contempid");
            String formNumber = (String) showParameter.getCustomParam("formnumber");
            Object nowConTempId = showParameter.getCustomParam("nowContempid");
            LOGGER.info("conTemplateId={},nowConTempId={}",conTemplateId,nowConTempId);
            // Gets null when the document can't be read or has no keywords, which is why the size
            // check below first tests for null.
            List<String> warnList = initEtryEntity(showParameter,nowConTempId,formNumber);
            initEntityField(model, conTemplateId, formNumber);
            if(null!=warnList && warnList.size()>0){
                this.getView().showErrorNotification(ResManager.loadKDString("识别出%s个格式错误的模板变量，请修改模板中的变量格式，如${员工姓名}。","KeywordMappingPlugin_2","hrmp-hrcs-formplugin",warnList.size()));
            }
        }else{
           initIsEnableKeywordWithView(model);
        }
    }

    /**
     * Blocks the close and asks for confirmation only when a mapping was changed and no save has
     * been started since then. Choosing to leave removes "isChange" in confirmCallBack, so the
     * second close passes straight through here.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent args) {
       super.beforeClosed(args);
        String isChanged = this.getView().getPageCache().get("isChange");
        String saveClose = this.getView().getPageCache().get("saveClose");
        if(HRStringUtils.equals(isChanged,"1") && !HRStringUtils.equals(saveClose,"1")){
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("beforeCloseConfirm", this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "KeywordMappingPlugin_7", "hrmp-hrcs-formplugin"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "KeywordMappingPlugin_8", "hrmp-hrcs-formplugin"));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "KeywordMappingPlugin_9", "hrmp-hrcs-formplugin");
            this.getView().showConfirm(msg, getModel().getChangeDesc(), options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            // Cancels this close; the form closes only from confirmCallBack when the user chooses
            // to leave.
            args.setCancel(true);
        }
    }

    /**
     * Only the Yes result of the close prompt acts; any other button leaves the form open with its
     * edits and both flags unchanged.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        if ("beforeCloseConfirm".equals(callBackId) && event.getResult() == MessageBoxResult.Yes) {
            this.getView().getPageCache().remove("isChange");
            this.getView().close();
        }

    }

    /**
     * The two mapping operations only open dialogs here; the row changes happen later, in
     * closedCallBack, once a dialog returns.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (StringUtils.equals("showkeywordf7", formOperate.getOperateKey())) {
            showEntityFieldMappingF7();
        }else if(StringUtils.equals("customize", formOperate.getOperateKey())){
            showCustomizeMappingF7();
        }else if (StringUtils.equals("save",formOperate.getOperateKey())){
            // Marks the coming close as a save so beforeClosed lets it through without asking. The
            // flag is set before the save runs and is cleared when the save fails or a mapping is
            // edited afterwards.
            this.getView().getPageCache().put("saveClose", "1");
        }
    }

    /**
     * A save with no result or a failed result drops the "saveClose" flag, so the next close
     * prompts again if edits are pending.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (StringUtils.equals("save", args.getOperateKey())
                && (args.getOperationResult() == null || !args.getOperationResult().isSuccess())) {
            this.getView().getPageCache().remove("saveClose");
        }
    }

    /**
     * Dispatches by the action id set on each dialog's CloseCallBack. Both branches return
     * silently when the dialog was closed without a selection, leaving the current row untouched.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        if ("customize".equals(actionId)){
            JSONObject returnData = (JSONObject) evt.getReturnData();
            if (returnData==null||returnData.isEmpty()){
                return;
            }
            showCustomizeMapping(returnData);
        }else if ("showkeywordf7".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
            //判断空
            if (returnData==null||returnData.isEmpty()){
                return;
            }
            ListSelectedRowCollection selectedRowCol = (ListSelectedRowCollection) returnData.get("selectedRowCol");
            if (selectedRowCol == null || selectedRowCol.isEmpty()) {
                return;
            }
            showEntityFieldMapping(selectedRowCol,(String)returnData.get("filtercondition"));
        }
    }

    /**
     * Writes the single selected field into the current entry row. The selected row is serialized
     * to JSON and read back as a map to get its entity and field keys. When all five values equal
     * the row's current ones, nothing changes and the change flag stays as it was. Otherwise the
     * row becomes a field mapping: "iscustomize" is set to "0" and any custom key is cleared.
     */
    private void showEntityFieldMapping(ListSelectedRowCollection selectedRowCol,String filterCondition) {
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        String oldEntityNumber = (String) getModel().getValue("entitynumber", index);
        String oldEntityField = (String) getModel().getValue("entityfield", index);
        String oldEntityName = (String) getModel().getValue("entityname", index);
        String oldEntityFieldName = (String) getModel().getValue("entityfieldname", index);
        // Calls toString directly, so the current row must hold a non-null "relateentityid"; the
        // same holds for "entityId" in the selected row.
        String oldRelEntityId = getModel().getValue("relateentityid", index).toString();


        // Only the first selected row is used; the lookup is opened with multi-select turned off.
        ListSelectedRow selectedRowModel = selectedRowCol.get(0);
        Map<String,Object> selectRowMap = (Map<String,Object>) SerializationUtils.fromJsonString(selectedRowModel.toString(), Map.class);
        String entityNumber = (String) selectRowMap.get("entityNumber");
        String entityField = (String) selectRowMap.get("number");
        String entityName = (String) selectRowMap.get("entityLocalName");
        String entityFieldName = (String) selectRowMap.get("localName");
        String relateEntityId = selectRowMap.get("entityId").toString();

        boolean notChange = HRStringUtils.equals(oldEntityNumber, entityNumber) && HRStringUtils.equals(oldEntityField, entityField) && HRStringUtils.equals(oldEntityName, entityName)
        && HRStringUtils.equals(oldEntityFieldName,entityFieldName) && HRStringUtils.equals(oldRelEntityId,relateEntityId);
        if(notChange){
            return;
        }

        // Any real change marks the form as edited and withdraws an earlier save's close
        // permission, so closing asks again.
        this.getView().getPageCache().put("isChange", "1");
        this.getView().getPageCache().remove("saveClose");

        getModel().setValue("entityfield", entityField, index);
        getModel().setValue("entityfieldname", entityFieldName, index);
        this.getView().getFormShowParameter().getCustomParam("contempid");
        // Entity number and name are written only when the selection carries them, so a null keeps
        // the row's earlier value for these two fields.
        if (!Objects.isNull(entityNumber)) {
            getModel().setValue("entitynumber", entityNumber, index);
        }
        if (!Objects.isNull(entityName)) {
            getModel().setValue("entityname", entityName, index);
        }
        getModel().setValue("relateentityid", relateEntityId, index);

        String msg=ResManager.loadKDString("业务对象属性：%1$s.%2$s","KeywordMappingPlugin_4","hrmp-hrcs-formplugin");

        // Formats the display text as entity name and field name joined by the template, for
        // example "Employee" and "Name" give "…：Employee.Name".
        String mappingMsg = String.format(Locale.ROOT, msg,entityName, entityFieldName);
        getModel().setValue("fieldmapping", mappingMsg, index);
        getModel().setValue("iscustomize", "0", index);
        getModel().setValue("customizekey", "", index);

    }




    private String buildFilterDesc(String msg, String entityNumber, String filterConditionAllMapStr, String relateEntityId) {
        return msg;
    }


    /**
     * Switches the current row to a custom key returned by the custom-mapping dialog. An unchanged
     * key returns early without marking the form as edited. Otherwise the entity field, number,
     * names and filter condition are blanked, so only the custom key drives the row.
     */
    private void showCustomizeMapping(JSONObject returnData) {
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        String oldCustomizeKey = (String) getModel().getValue("customizekey", index);
        String customizeKey = returnData.getString("customizeKey");
        if(HRStringUtils.equals(oldCustomizeKey,customizeKey)){
            return;
        }
        this.getView().getPageCache().put("isChange", "1");
        this.getView().getPageCache().remove("saveClose");

        getModel().setValue("iscustomize", "1", index);
        getModel().setValue("customizekey", customizeKey, index);
        getModel().setValue("entityfield", "", index);
        getModel().setValue("entityfieldname", "", index);
        getModel().setValue("entitynumber", "", index);
        getModel().setValue("entityname", "", index);
        getModel().setValue("filtercondition","",index );
        String msg = ResManager.loadKDString("映射Key：%s", "KeywordMappingPlugin_6", "hrmp-hrcs-formplugin");
        getModel().setValue("fieldmapping", String.format(Locale.ROOT,msg, customizeKey), index);
    }



    /**
     * For each row whose entity number belongs neither to the template's related entities nor to
     * its main entity, clears that row's entity, field, condition and filter values. Returns at
     * once when no related-entity record exists for the id, which must be a Long.
     */
    private void clearDeleteEntity(Object conTemplateId) {
        DynamicObject relateEntityByContempid = EContractServiceHelper.getRelateEntityByContempid((Long) conTemplateId);
        if (relateEntityByContempid == null) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            String modelEntityNumber = entry.getString("entitynumber");
            if (checkDelete(modelEntityNumber, relateEntityByContempid)) {

                getModel().setValue("entityname", null, i);
                getModel().setValue("entitynumber", null, i);
                getModel().setValue("entityfieldname", null, i);
                getModel().setValue("entityfield", null, i);
                getModel().setValue("conditionname", null, i);
                getModel().setValue("filtercondition", null, i);
            }
        }

    }


    /**
     * Returns true only when the number matches none of the entity numbers in the config's entry
     * rows and also differs from the main entity's number. For example, with related "A" and "B"
     * and main "M", "C" gives true and "B" or "M" gives false; a null entry collection always
     * gives false.
     */
    private boolean checkDelete(String entityNumber, DynamicObject relateEntityByContempid) {
        DynamicObjectCollection dynamicObjectCollection = relateEntityByContempid.getDynamicObjectCollection("entryentity");
        if (dynamicObjectCollection == null) {
            return false;
        }
        List<String> number = dynamicObjectCollection.stream().map(entity -> {
            return entity.getDynamicObject("entityname").getString("number");
        }).collect(Collectors.toList());
        // The number comes from the caller's row, so it must be non-null for equals to run.
        if (!number.contains(entityNumber) && !entityNumber.equals(relateEntityByContempid.getDynamicObject("mainentity").get("number"))) {
            return true;
        }
        return false;
    }


    /**
     * Reads the template from the "attamchmentPath" parameter and returns the keywords that lack a
     * closing brace. Try-with-resources closes the document on every path. An unreadable or
     * non-docx file shows a notice and returns null. An IOException is only logged, so the form
     * still opens, with no rows.
     */
    private List<String> initEtryEntity(FormShowParameter showParameter, Object nowContempid, String formNumber) {
        String url = (String) showParameter.getCustomParam("attamchmentPath");
        // The "isTempFile" parameter must be present, because unboxing a null Boolean would throw.
        boolean isTempFile =(Boolean) showParameter.getCustomParam("isTempFile");
        List<String> list=null;
        try(XWPFDocument document = HRWordUtils.getXWPFDocumentFromUrl(url, isTempFile)){
            if (Objects.isNull(document)){
                this.getView().showErrorNotification(ResManager.loadKDString("请上传.docx格式文件","KeywordMappingPlugin_0","hrmp-hrcs-formplugin"));
                return list;
            }
            StringBuffer strFormWord = HRWordUtils.getStringFormWord(document);
            Set<String> keywordSet = HRWordUtils.getAllKeywords(strFormWord);
            // With no keywords the grid gets no rows and no row-formatting listener, and the
            // method returns null.
            if (keywordSet.size() > 0) {
                 list = this.setEntryEntity(keywordSet, formNumber, nowContempid);
                EntryGrid grid = (EntryGrid)this.getControl("entryentity");
                // Registered only after the rows exist, so each row's buttons can be locked by its
                // "isenablekeyword" value as the grid is packaged.
                grid.addPackageDataListener(this::packageData);
            }
        }catch (IOException e){
            LOGGER.error("read word file error", e);
        }
        return list;
    }

    /**
     * Runs for every cell the grid packages, but only edits the "operationcolumnap" operation
     * column. Rows whose "isenablekeyword" is "0" get their custom-mapping and field-lookup
     * buttons locked, so a malformed variable can't be mapped. The row value is read before the
     * column check, so every row must carry "isenablekeyword".
     */
    private void packageData(PackageDataEvent event) {

        Object isEnableKeywordValue = event.getRowData().get("isenablekeyword");
        if(event.getSource() instanceof OperationColumn && "operationcolumnap".equalsIgnoreCase(((OperationColumn)event.getSource()).getKey())){
            List<OperationColItem> operationColItems = (List<OperationColItem>)event.getFormatValue();
            for(OperationColItem operationColItem : operationColItems){
                if(("customize".equalsIgnoreCase(operationColItem.getOperationKey())||"showkeywordf7".equalsIgnoreCase(operationColItem.getOperationKey()))){
                    if(isEnableKeywordValue.toString().equals("0")){
                        operationColItem.setLocked(true);
                    }
                }
            }
        }
    }
    /**
     * Bulk-loads one entry row per keyword inside beginInit/endInit and returns the keywords that
     * checkWordField flagged. The values in each row array follow the addField order. With no
     * previous mapping, each row carries only the enable flag, the variable and four empty
     * strings. Otherwise the helper's merged collection supplies all eleven values, including the
     * display text.
     */
    private List<String> setEntryEntity(Set<String> keywordSet, String formNumber, Object nowContempid) {
        List<String> list =  Lists.newArrayListWithExpectedSize(10) ;
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        setter.addField("isenablekeyword");
        setter.addField("wordfield");
        setter.addField("entityfield");
        setter.addField("entitynumber");
        setter.addField("entityfieldname");
        setter.addField("entityname");
        setter.addField("filtercondition");

        setter.addField("fieldmapping");
        setter.addField("iscustomize");
        setter.addField("customizekey");
        setter.addField("relateentityid");
        DynamicObject nowDy = KeywordMappingServiceHelper.loadKeywordMapping(formNumber,nowContempid);
        // Falls back to empty rows when no previous template id was passed or its mapping is
        // empty.
        if(Objects.isNull(nowContempid)||HRObjectUtils.isEmpty(nowDy)){
            for (String wordField : keywordSet) {
                String isEnableKeyword = checkWordField(wordField, list);
                setter.addRow(new Object[]{isEnableKeyword, wordField, "","","",""});
            }
        }else{
            DynamicObjectCollection collection = nowDy.getDynamicObjectCollection("entryentity");
            // The helper compares the document's keywords with the previous mapping's rows and
            // returns the rows to show; their order decides the grid order.
            DynamicObjectCollection newColl= KeywordMappingServiceHelper.compareKeyword(keywordSet, collection, false);
            for(DynamicObject showDy : newColl){
                String wordField = showDy.getString("wordfield");
                String isEnableKeyword = checkWordField(wordField, list);
                String entityField = showDy.getString("entityfield");
                String entityNumber = showDy.getString("entitynumber");
                String entityFieldName = showDy.getString("entityfieldname");
                String entityName = showDy.getString("entityname");

                String filterCondition = showDy.getString("filtercondition");

                String isCustomize = showDy.getString("iscustomize");
                String customizeKey = showDy.getString("customizekey");
                String relateEntityId = showDy.getString("relateentityid");
                String fieldMapping="";
                // A custom key takes priority over an entity field; a row with neither keeps an
                // empty display text.
                if(StringUtils.equals(isCustomize,"1")){
                    String msg = ResManager.loadKDString("映射Key：%s", "KeywordMappingPlugin_6", "hrmp-hrcs-formplugin");
                    fieldMapping = String.format(Locale.ROOT,msg,customizeKey);
                }else if (StringUtils.isNotEmpty(entityField)){
                    String msg=ResManager.loadKDString("业务对象属性：%1$s.%2$s","KeywordMappingPlugin_4","hrmp-hrcs-formplugin");
                    fieldMapping = String.format(Locale.ROOT,msg,entityName, entityFieldName );
                    fieldMapping = buildFilterDesc(fieldMapping,entityNumber,filterCondition,relateEntityId);
                }
                setter.addRow(new Object[]{isEnableKeyword, wordField, entityField, entityNumber, entityFieldName, entityName, filterCondition,fieldMapping,isCustomize,customizeKey,relateEntityId});            }
        }
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        // Refreshes the grid, since the rows were loaded while model initialisation was in
        // progress.
        this.getView().updateView("entryentity");
        return list;
    }

    /**
     * For an already saved mapping, enables every row and rebuilds the "fieldmapping" text from
     * the stored values: custom rows show their key, entity rows show entity name and field name.
     * A row with neither keeps whatever text was stored.
     */
    private void initIsEnableKeywordWithView(IDataModel model) {
        if(!HRObjectUtils.isEmpty(model.getValue("entryentity"))){
             DynamicObjectCollection collection = (DynamicObjectCollection) model.getValue("entryentity");
        for(int i=0;i<collection.size();i++){
            // Every saved row is enabled here without checking braces, so packageData locks
            // nothing on this path.
            model.setValue("isenablekeyword","1",i);
            DynamicObject mapping = collection.get(i);
            String isCustomize = mapping.getString("iscustomize");
            if("1".equals(isCustomize)){
                String customizeKey = mapping.getString("customizekey");
                String msg = ResManager.loadKDString("映射Key：%s", "KeywordMappingPlugin_6", "hrmp-hrcs-formplugin");
                getModel().setValue("fieldmapping", String.format(Locale.ROOT, msg,customizeKey), i);
            }else{
                String entityName = mapping.getString("entityname");
                if(!HRStringUtils.isEmpty(entityName)){
                    String msg=ResManager.loadKDString("业务对象属性：%1$s.%2$s","KeywordMappingPlugin_4","hrmp-hrcs-formplugin");

                    String msgLocale = String.format(Locale.ROOT,msg,mapping.getString("entityname"), mapping.getString("entityfieldname"));
                    String filterCondDB = mapping.getString("filtercondition");
                    msgLocale =buildFilterDesc(msgLocale,mapping.getString("entitynumber"),filterCondDB,mapping.getString("relateentityid"));
                    getModel().setValue("fieldmapping", msgLocale, i);
                }
            }
        }
      }
    }

    /**
     * Returns "1" when the variable contains a closing brace and "0" otherwise, adding the bad
     * variable to the warning list. For example, "${name}" has "}" at index 6, giving "1";
     * "${name" gives -1, so it returns "0" and is appended.
     */
    private String checkWordField(String wordField, List<String> list) {
        String isEnableKeyword = "1";
        int endIndex = wordField.indexOf("}");
        if(endIndex ==-1){
            isEnableKeyword= "0";
            list.add(wordField);
        }
        return isEnableKeyword;
    }

    /**
     * Stores the opening parameters on the header, so later dialogs read "formnumber" from the
     * model.
     */
    private void initEntityField(IDataModel model, Object conTemplateId, String formNumber) {
        model.setValue("contempid", conTemplateId);
        model.setValue("formnumber", formNumber);
    }

    /**
     * Opens the modal custom-mapping form for the current row, passing the mapping-entity map,
     * both template ids, the row's entity field and number, and its custom key when one is set.
     * The form's JSON result comes back to closedCallBack under "customize".
     */
    private void showCustomizeMappingF7(){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hrcs_customizemp");
        Map<String, String> formMap = this.setFormNumberList();
        Object conTemplateId = this.getView().getFormShowParameter().getCustomParam("contempid");
        int index = getModel().getEntryCurrentRowIndex("entryentity");
        String wordField = (String) getModel().getValue("wordfield", index);
        String entityfield = (String) getModel().getValue("entityfield", index);
        String entitynumber = (String) getModel().getValue("entitynumber", index);
        showParameter.setCaption(String.format(Locale.ROOT, ResManager.loadKDString("配置%s取值关系","KeywordMappingPlugin_3","hrmp-hrcs-formplugin"),wordField));
        showParameter.setCustomParam("formNumberList", formMap);
        showParameter.setCustomParam("contempid", conTemplateId);
        showParameter.setCustomParam("formnumber", getModel().getValue("formnumber"));
        showParameter.setCustomParam("entityfield", entityfield);
        showParameter.setCustomParam("entitynumber", entitynumber);

        Object nowConTempId = this.getView().getFormShowParameter().getCustomParam("nowContempid");
        showParameter.setCustomParam("nowContempid", nowConTempId);
        String customizeKey = (String) getModel().getValue("customizekey", index);
        if(StringUtils.isNotEmpty(customizeKey)){
            showParameter.setCustomParam("customizekey",customizeKey);
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "customize"));
        this.getView().showForm(showParameter);
    }

    /**
     * Opens a single-select, title-less lookup of entity fields, 900×650 pixels, for the current
     * row. It passes the row's current mapping, filter condition and related entity id so the
     * lookup can start from them. The result returns under "showkeywordf7" as a map holding
     * "selectedRowCol" and "filtercondition".
     */
    private void showEntityFieldMappingF7() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("hrcs_entityfieldmpf7tree");
        showParameter.setBillFormId("hrcs_entityfieldmp");
        showParameter.setLookUp(true);
        //隐藏掉标题栏
        showParameter.setShowTitle(false);
        showParameter.setMultiSelect(false);
        StyleCss css = new StyleCss();
        css.setWidth("900px");
        css.setHeight("650px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        Map<String, String> formMap = this.setFormNumberList();
        Object conTemplateId = this.getView().getFormShowParameter().getCustomParam("contempid");
        int index = getModel().getEntryCurrentRowIndex("entryentity");
        String wordField = (String) getModel().getValue("wordfield", index);
        String filterCondition = (String)getModel().getValue("filtercondition",index);
        String entityfield = (String) getModel().getValue("entityfield", index);
        String entitynumber = (String) getModel().getValue("entitynumber", index);
        // Calls toString directly, so the current row's "relateentityid" must be non-null before
        // the lookup opens.
        String relateEntityId = getModel().getValue("relateentityid", index).toString();
        showParameter.setCaption(String.format(Locale.ROOT, ResManager.loadKDString("配置%s取值关系","KeywordMappingPlugin_3","hrmp-hrcs-formplugin"),wordField));
        showParameter.setCustomParam("formNumberList", formMap);
        showParameter.setCustomParam("contempid", conTemplateId);
        showParameter.setCustomParam("formnumber", getModel().getValue("formnumber"));
        showParameter.setCustomParam("mappingEntity",getView().getFormShowParameter().getCustomParam("mappingEntity"));
        showParameter.setCustomParam("filtercondition",filterCondition);
        showParameter.setCustomParam("entityfield", entityfield);
        showParameter.setCustomParam("entitynumber", entitynumber);

        Object nowConTempId = this.getView().getFormShowParameter().getCustomParam("nowContempid");
        showParameter.setCustomParam("nowContempid", nowConTempId);
        showParameter.setCustomParam("wordfield", wordField);
        showParameter.setCustomParam("relateentityid", relateEntityId);

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "showkeywordf7"));
        this.getView().showForm(showParameter);

    }

    /**
     * Returns the map passed in through the "mappingEntity" opening parameter, or null when the
     * opener didn't supply one.
     */
    private Map<String, String> setFormNumberList() {
      // 业务对象
        return (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("mappingEntity");
    }




}
