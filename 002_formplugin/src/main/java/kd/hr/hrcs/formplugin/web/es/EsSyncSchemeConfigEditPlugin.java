/*
 * Edit-form logic for an ES sync scheme, which binds a query entity to search sync settings and a
 * table of parent/child entity relations. Picking a query entity, either in the F7 list or through
 * custom parameters at open, looks up or creates that entity's release info. It copies the
 * business apply type onto the form and rebuilds the relation rows and the one-to-many combo
 * options. In a row whose model type is "3", clicking the array-field cell opens a field-select
 * dialog; its result is written back to the row whose index was kept in the page cache under
 * "entrycurrentrowindex". The save and sync operations ask for confirmation when key fields differ
 * from the stored record, are cancelled when the ES config check fails, and on success open a
 * sync-record dialog.
 */
package kd.hr.hrcs.formplugin.web.es;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.enums.query.BizApplyTypeEnum;
import kd.hr.hbp.common.enums.query.EnumQueryEntityDatasourceType;
import kd.hr.hbp.common.enums.query.EssyncSchemeConfigInitStatus;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.aisearch.EsConfigWhiteBillService;
import kd.hr.hrcs.bussiness.service.aisearch.EsSyncRecordService;
import kd.hr.hrcs.bussiness.service.multientity.EntityReleaseInfoService;
import kd.hr.hrcs.bussiness.service.multientity.EsSyncSchemeConfigService;

/**
 * Handles cell clicks on the "queryrelationenrtry" grid and the F7 opening of the "queryentity"
 * field; both listeners are registered in registerListener.
 */
public class EsSyncSchemeConfigEditPlugin extends HRDataBaseEdit implements CellClickListener, BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on the one-to-many entity combo are routed to the inherited click handlers.
        addClickListeners("onetomanyentity");
        EntryGrid queryRelationEnrtry = this.getControl("queryrelationenrtry");
        // Cell clicks in the relation grid reach cellClick, which opens the array-field dialog.
        queryRelationEnrtry.addCellClickListener(this);
        BasedataEdit queryEntity=(BasedataEdit) this.getControl("queryentity");
        // Lets beforeF7Select narrow the query entity list before it opens.
        queryEntity.addBeforeF7SelectListener(this);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if( "hrcs_esentityfieldselect".equals(actionId)){
            // The dialog returns field keys mapped to display names; a null result leaves the row
            // untouched.
            Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
            if (returnData==null){
                return;
            }
            // Both strings start empty, so an empty map clears the row's array fields. A map
            // {"a.x":"X","a.y":"Y"} gives "a.x,a.y" and "X,Y".
            String fieldstr = "",fieldNamestr="";
            if (returnData.size()>0){
                 fieldstr = String.join(",", returnData.keySet());
                 fieldNamestr = String.join(",", returnData.values());
            }

            // The callback carries no row context, so the row index kept by cellClick before the
            // dialog opened picks the row to update.
            String currentIndex =this.getView().getPageCache().get("entrycurrentrowindex");
            getModel().setValue("arrayfiled",fieldstr,Integer.parseInt(currentIndex));
            getModel().setValue("arrayfiledtxt",fieldNamestr,Integer.parseInt(currentIndex));

            // Restores the dark text colour after propertyChanged painted the prompt text blue.
            setCellStyle("#333");
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        OperationStatus viewstatus = this.getView().getFormShowParameter().getStatus();
        // A new record shows the relation type and hides the "flexchild" panel.
        if(OperationStatus.ADDNEW.equals(viewstatus)) {
            this.getView().setVisible(false, "flexchild");
            this.getView().setVisible(true, "relationtype");
        }
        String formId =this.getView().getFormShowParameter().getFormId();
        // Without auditing the record counts as submitted ("C"), and the change flag is reset so
        // this forced value is not seen as a user edit.
        boolean audit = HRBaseDataConfigUtil.getAudit(formId);
        if(!audit){
            this.getModel().setValue("status", "C");//未开启审核，默认提交状态
            this.getModel().setDataChanged(false);
        }
        String enable = (String) this.getModel().getValue("enable");
        // An enabled record on a form without auditing opens view-only; a tip is shown as well
        // when its initial sync state is anything other than not started.
        if(!audit && !OperationStatus.ADDNEW.equals(viewstatus) && "1".equals(enable)){//未开启审核；非新增状态；启用状态：设置为只可查看
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            String initstate = (String) this.getModel().getValue("initstate");
            if(!initstate.equals(EssyncSchemeConfigInitStatus.UNSTART.getStatus())){
                this.getView().showTipNotification(ResManager.loadKDString("当前同步方案正在进行数据同步，不可修改，请禁用后再新修改。","EsSyncSchemeConfigEditPlugin_2", "hrmp-hrcs-formplugin", new Object[0]));
            }
        }
        // Hides the relation type and the one-to-many combo here; filedDisableControl, run from
        // propertyChanged, shows them again according to the apply type and relation type.
        this.getView().setVisible(false, "relationtype", "onetomanyentity");
        // When the opener passes a query entity id together with the AI apply type, the entity is
        // preset and goes through the same setup as a manual choice.
        String queryEntityid = (String)getView().getFormShowParameter().getCustomParam("queryentityid");
        String bizApplyType = (String)getView().getFormShowParameter().getCustomParam("bizapplytype");
        if( StringUtils.isNotBlank(queryEntityid) && BizApplyTypeEnum.AI.getValue().equals(bizApplyType)){
            getModel().setValue("queryentity",queryEntityid);
            this.queryentityValueChange(queryEntityid);
        }

        // Button visibility is settled last, after the status value may have been forced to "C"
        // above.
        buttonVisibleControl();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Only edit and view statuses load a stored query entity, so loadData is skipped for new
        // records.
        if (status.equals(OperationStatus.EDIT) || status.equals(OperationStatus.VIEW)) {
            loadData();
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        String formId = this.getView().getFormShowParameter().getFormId();
        boolean audit = HRBaseDataConfigUtil.getAudit(formId);
        if(!audit){
            // Keeps the current change flag around the forced "C" status, so setting it here does
            // not make the form look edited.
            boolean dataChanged = this.getModel().getDataChanged();
            this.getModel().setValue("status", "C");//未开启审核，默认提交状态
            this.getModel().setDataChanged(dataChanged);
        }
        // Save and the two sync operations are cancelled when isDataChanged finds key fields
        // differing from the stored record. The user is asked to confirm a fresh initial sync; a
        // "Yes" is handled in confirmCallBack under the id "save".
        if((evt.getOperationKey().equals("save")||evt.getOperationKey().equals("donothing_setsyncschedule")||evt.getOperationKey().equals("donothing_manualsync")) && isDataChanged()){

            evt.setCancel(true);
            //提示确认框
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("save", this);
            this.getView().showConfirm(ResManager.loadKDString("本次修改需要重新进行初始化同步，是否确认?","EsSyncSchemeConfigEditPlugin_1", "hrmp-hrcs-formplugin", new Object[0])
                    , MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        }

        // 校验ES配置，不通过则取消操作
        if((evt.getOperationKey().equals("save_manualsync")
                ||evt.getOperationKey().equals("save_setsyncscheme")
                ||evt.getOperationKey().equals("donothing_manualsync")
                ||evt.getOperationKey().equals("donothing_sync"))
                && (!EsSyncSchemeConfigService.checkEsConfig(this.getView()))){
            evt.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The "disable" id runs the disable operation after a "Yes"; any other answer does
        // nothing.
        if (StringUtils.equals("disable", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getView().invokeOperation("disable");

            }
        }else if(StringUtils.equals("save", messageBoxClosedEvent.getCallBackId())){
            // On confirmation the initial sync state is reset to not started before saving, so the
            // saved scheme needs a new initial sync. Only "save" is invoked here, whichever of the
            // three operations raised the prompt.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                getModel().setValue("initstate",EssyncSchemeConfigInitStatus.UNSTART.getStatus());
                this.getView().invokeOperation("save");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // The current relation row index is read once and used by the "modeltype" branch.
        int index = getModel().getEntryCurrentRowIndex("queryrelationenrtry");
        if ("queryentity".equals(name)) {
            DynamicObject queryentity = (DynamicObject)getModel().getValue("queryentity");
            if(queryentity!=null){
                this.queryentityValueChange(queryentity.getString("id"));
            }
        }else if("modeltype".equals(name)){
            String modeltypeValue = (String)getModel().getValue("modeltype" ,index);
            // Any model type other than "3" clears both array-field values of the row. Type "3"
            // paints the text cell blue and writes a prompt into it, which cellClick then reacts
            // to.
            if(!"3".equals(modeltypeValue)){
                getModel().setValue("arrayfiled","",index);
                getModel().setValue("arrayfiledtxt","",index);
            }else{
                setCellStyle("rgb(14, 95, 216)");
                getModel().setValue("arrayfiledtxt",ResManager.loadKDString("请选择数组字段", "EsSyncSchemeConfigEditPlugin_0", "hrmp-hrcs-formplugin", new Object[0]),index);
            }
        }
        // Visibility is recomputed after every property change, from the current apply type and
        // relation type.
        filedDisableControl((String)getModel().getValue("bizapplytype"),(String)getModel().getValue("relationtype"));
    }
    /**
     * Opens the field-select dialog only when the record may be edited: auditing off with enable
     * "0", or auditing on with status "A". The click must also be on "arrayfiledtxt" in a row of
     * model type "3"; for example, auditing off with enable "1" does nothing.
     */
    public void cellClick(CellClickEvent evt) {
        String fieldKey = evt.getFieldKey();
        int index = getModel().getEntryCurrentRowIndex("queryrelationenrtry");
        String modeltypeValue = (String)getModel().getValue("modeltype" ,index);
        String enable = (String)getModel().getValue("enable");
        String status = (String)getModel().getValue("status");
        String formId = this.getView().getFormShowParameter().getFormId();
        boolean audit = HRBaseDataConfigUtil.getAudit(formId);
        if(((!audit && enable.equals("0"))||
            (audit && status.equals("A")))  //未启用 或者 审核通过后
            && "arrayfiledtxt".equals(fieldKey)
            && "3".equals(modeltypeValue)
        ){

            // Without a chosen query entity there are no fields to pick from, so no dialog opens.
            DynamicObject queryentity = (DynamicObject) getModel().getValue("queryentity");
            if(queryentity==null){
                return;
            }
            FormShowParameter showParameter =new FormShowParameter();
            StyleCss css = new StyleCss();
            css.setWidth("600");
            css.setHeight("500");
            showParameter.getOpenStyle().setInlineStyleCss(css);
            showParameter.setFormId("hrcs_esentityfieldselect");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "hrcs_esentityfieldselect"));
            // The row's child entity alias goes to the dialog, and the row index is cached for
            // closedCallBack, which cannot learn the row any other way.
            String childentityaliasValue = (String) getModel().getValue("childentityalias" ,index);
            this.getView().getPageCache().put("entrycurrentrowindex",String.valueOf(index));
            showParameter.setCustomParam("childentityalias",childentityaliasValue);
            this.getView().showForm(showParameter);
        }



    }


    /**
     * Required by CellClickListener; double clicks do nothing.
     */
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String formId = this.getView().getFormShowParameter().getFormId();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        switch (afterDoOperationEventArgs.getOperateKey()) {
            // After a successful combined save-and-sync, the two combined buttons are hidden. For
            // an existing scheme that already has a not-started sync record, only a tip is shown,
            // and the break leaves the switch; otherwise the scheduled-mode dialog opens.
            case "save_setsyncscheme":
            case "save_manualsync":
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    this.getView().setVisible(false, "saveandsyncscheme","saveandsync");
                    // 同步弹框
                    if(!status.equals(OperationStatus.ADDNEW) &&
                            EsSyncRecordService.existNoneRecord((Long) this.getModel().getValue("id"))){
                        this.getView().showTipNotification(ResManager.loadKDString("当前存在未开始的同步计划，无需重复配置。","EsSyncSchemeConfigListPlugin_6", "hrmp-hrcs-formplugin", new Object[0]));
                        break;
                    }
                    this.openEssyncrecordPage("fixedtime");

                }
                break;
            // A successful sync operation opens the manual-mode dialog, unless an existing scheme
            // already has a sync task in progress.
            case "donothing_manualsync":
            case "donothing_sync":

                if(afterDoOperationEventArgs.getOperationResult().isSuccess()){
                    //如果存在同步中的同步任务，则直接提示
                    if(!status.equals(OperationStatus.ADDNEW) &&
                            EsSyncRecordService.existImporting((Long) this.getModel().getValue("id"))){
                        this.getView().showTipNotification(ResManager.loadKDString("当前存在同步中的同步任务，无需重复配置。","EsSyncSchemeConfigListPlugin_7", "hrmp-hrcs-formplugin", new Object[0]));
                        break;
                    }
                    this.openEssyncrecordPage("manual");
                }
                break;
            // Matches the rule in beforeBindData: once saved, an enabled scheme on a form without
            // auditing becomes view-only.
            case "save":
                boolean audit = HRBaseDataConfigUtil.getAudit(formId);
                Object enable = this.getModel().getValue("enable");
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    if("1".equals(enable)&&!audit){//未开启审核且已启用,保存成功后设置状态为只可查看
                        this.getView().setStatus(OperationStatus.VIEW);
                    }
                }
                break;
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        // Only delegates; the buttons are handled in beforeItemClick and afterDoOperation.
        super.itemClick(evt);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        //1.查询白名单中的实体
        List<String> ailistNumber=EntityReleaseInfoService.findQueryentitynameByBizapplytype(BizApplyTypeEnum.AI.getValue());
        List<String> ailistIds=EntityReleaseInfoService.findQueryentityIdByNumber(ailistNumber);
        DynamicObjectCollection whiteBills = EsConfigWhiteBillService.loadAllQueryentity();
        List<String> listWhiteBills=whiteBills.stream().map(de -> de.getString("queryentity")).collect(Collectors.toList());
        //2.过滤掉已经配置过的数据
        DynamicObjectCollection hasIds =kd.hr.hrcs.bussiness.service.aisearch.EsSyncSchemeConfigService.queryAllQueryentity();
        List<String> listhasIds=hasIds.stream().map(de -> de.getString("queryentity")).collect(Collectors.toList());
        //2.1 过滤掉扩展实体
        List<String> extentQueryentityId =EntityReleaseInfoService.findExtentQueryentityId();
        listWhiteBills.addAll(ailistIds);
        listWhiteBills.removeAll(listhasIds);
        listWhiteBills.removeAll(extentQueryentityId);
        QFilter inqFilter = new QFilter("id", "in", listWhiteBills);
        beforeF7SelectEvent.addCustomQFilter(inqFilter);
    }


    /**
     * The scheme id and the sync mode ("manual" or "fixedtime") are passed as custom parameters to
     * a 440x330 modal sync-record form.
     */
    private void openEssyncrecordPage(String syncmode){//manual fixedtime

        FormShowParameter showParameter =new FormShowParameter();
        showParameter.setFormId("hrcs_essyncrecord");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("440");
        css.setHeight("330");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setCustomParam("esschemeid", this.getModel().getValue("id"));
        showParameter.setCustomParam("syncmode", syncmode);
        this.getView().showForm(showParameter);
    }


    /**
     * Apply type "1" shows the relation type and hides "flexchild"; type "2" does the opposite and
     * also hides the combo. The relation check runs afterwards and wins: relation type "2" shows
     * the combo, and any other non-blank value hides it. Blank values leave visibility unchanged.
     */
    private void filedDisableControl(String bizApplyType,String relationType){
        if (StringUtils.isNotBlank(bizApplyType)){
            switch (bizApplyType){
                case "1":
                    this.getView().setVisible(false, "flexchild");
                    this.getView().setVisible(true, "relationtype");
                    break;
                case "2":
                    this.getView().setVisible(true, "flexchild");
                    this.getView().setVisible(false, "relationtype", "onetomanyentity");
                    break;
                default:
                    break;
            }
        }
        if (StringUtils.isNotBlank(relationType)){
            if("2".equals(relationType)){
                this.getView().setVisible(true, "onetomanyentity");
            }else {
                this.getView().setVisible(false, "onetomanyentity");
            }

        }

    }


    /**
     * Every existing row is deleted first, so switching the entity leaves no rows from the
     * previous one. Then one row is created per join entity; all rows share the query entity's
     * main entity as parent, and each join entity becomes the child.
     */
    private void initChildEntityData(List<JoinEntity> joinEntities,QueryEntityType queryEntityType){
        AbstractFormDataModel model=(AbstractFormDataModel)this.getModel();
        //先清空子表
        model.deleteEntryData("queryrelationenrtry");
        for (JoinEntity item:joinEntities) {
            TableValueSetter vs = new TableValueSetter();
            vs.addField("parententityalias", queryEntityType.getEntityName());
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(queryEntityType.getEntityName());
            vs.addField("parententityaliastxt", dataEntityType.getDisplayName());
            vs.addField("childentityalias", item.getEntityName() );
            vs.addField("childentityaliastxt", item.getDisplayName());
            model.batchCreateNewEntryRow("queryrelationenrtry", vs);
        }

    }



    /**
     * The release info of the chosen entity, created if missing, decides the apply type. Only the
     * AI type rebuilds the relation rows, while the one-to-many combo options are always rebuilt
     * from the join entities.
     */
    private void queryentityValueChange(String queryEntityId){
        QueryEntityType queryEntityType = (QueryEntityType)EntityMetadataCache.getDataEntityTypeById(queryEntityId);
        //保存实体发布信息
        DynamicObject dynamicObject = initEsSave(queryEntityType.getName());
        getModel().setValue("bizapplytype",dynamicObject.get("bizapplytype"));
        //子分录 --查询-关系配置
        List<JoinEntity> joinEntities = queryEntityType.getJoinEntitys();
        if(BizApplyTypeEnum.AI.getValue().equals(getModel().getValue("bizapplytype"))){
            initChildEntityData( joinEntities,queryEntityType);
        }
        // 一对多实体/ AI子实体
        initOnetomanyentityData(joinEntities);

    }

    /**
     * If no release info exists, a new one is created with the Query apply type. An existing
     * record with a blank type is set to Query. In both cases the record is saved.
     */
    private DynamicObject initEsSave(String queryEntityName){
        DynamicObject dyReleaseInfo=EntityReleaseInfoService.getEntityReleaseInfoByName(queryEntityName);
        boolean needSave=false;
        if (dyReleaseInfo==null){
            dyReleaseInfo=EntityReleaseInfoService.generateEmptyDynamicObject();
            dyReleaseInfo.set("queryentityname",queryEntityName);
            dyReleaseInfo.set("createtime", new Date());
            dyReleaseInfo.set("bizapplytype", BizApplyTypeEnum.Query.getValue());
            needSave=true;
        }else if (StringUtils.isBlank(dyReleaseInfo.getString("bizapplytype"))){
            dyReleaseInfo.set("bizapplytype", BizApplyTypeEnum.Query.getValue());
            needSave=true;
        }
        // These three values are set on every call but persisted only when needSave is true, so
        // for an existing record with a type they change the returned object only.
        dyReleaseInfo.set("modifytime", new Date());
        dyReleaseInfo.set("datasourcetype", EnumQueryEntityDatasourceType.ES.getType());
        dyReleaseInfo.set("ksqlquerytype", null);
        if (needSave){
            EntityReleaseInfoService.saveOne(dyReleaseInfo);
        }
        return dyReleaseInfo;
    }
    /**
     * Each join entity becomes an option with its display name as text and its entity name as
     * value; the capacity of 3 is only an initial size.
     */
    private void initOnetomanyentityData(List<JoinEntity> joinEntities){
        List<ComboItem> comboItems=new ArrayList<>( 3);
        for (JoinEntity item:joinEntities) {
            ComboItem comboItem = new ComboItem(new LocaleString(item.getDisplayName()), item.getEntityName());
            comboItems.add(comboItem);
        }
       ComboEdit comboEdit = (ComboEdit)this.getView().getControl("onetomanyentity");
        comboEdit.setComboItems(comboItems);
    }

    /**
     * Builds the prefix "child.field" and returns the display name of the last select field whose
     * alias starts with it, or null when none match. For example, with child "c" and field "f",
     * the aliases "c.f" and "c.fx" both match, and the one listed later wins.
     */
    private String getChildEntityFieldName(String childNumber,String field,QueryEntityType queryEntityType){
        final String[] displayName = {null};
        List<QuerySelectField> selectFields = queryEntityType.getSelectFields();
        String fullName = childNumber.concat(".").concat(field);
        selectFields.forEach(item ->{
           if(item.getAlias().startsWith(fullName)){
               displayName[0] =item.getDisplayName();
           }
        });
        return displayName[0];
    }

    private void loadData(){
        DynamicObject queryentity = (DynamicObject)getModel().getValue("queryentity");
        QueryEntityType queryEntityType=null;
        try{
            // When the stored entity number no longer resolves to metadata, a tip is shown and
            // nothing else loads.
            queryEntityType=(QueryEntityType) EntityMetadataCache.getDataEntityType(queryentity.getString("number"));
        }catch (Exception e){
           this.getView().showTipNotification("queryentity do not exsit.");
           return;
        }

        // 一对多实体/ AI子实体
        initOnetomanyentityData(queryEntityType.getJoinEntitys());

        DynamicObjectCollection entryEntity =  getModel().getEntryEntity("queryrelationenrtry");
        final QueryEntityType finalQueryEntityType = queryEntityType;
        // The display-name columns are not stored, so they are refilled for each row. Seq is
        // 1-based, so row Seq 1 is model index 0.
        entryEntity.forEach(row ->{
            String childentityalias = row.getString("childentityalias");
            MainEntityType parentEntity = EntityMetadataCache.getDataEntityType(finalQueryEntityType.getEntityName());
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(childentityalias);
            int seq = row.getInt("Seq");
            getModel().setValue("parententityaliastxt", parentEntity.getDisplayName(), seq - 1);
            getModel().setValue("childentityaliastxt", dataEntityType.getDisplayName(), seq - 1);
            String arrayfiled = row.getString("arrayfiled");
            if (StringUtils.isNotBlank(arrayfiled)){
                getModel().setValue("arrayfiledtxt",getChildEntityFieldName(childentityalias,arrayfiled,finalQueryEntityType), seq - 1);
            }
        });
        // The apply type comes from the release info rather than from the stored scheme. The
        // change flag is reset so these display-only refills do not mark the form as edited.
        DynamicObject dynamicObject = EntityReleaseInfoService.getEntityReleaseInfoByName(queryentity.getString("number"));
        getModel().setValue("bizapplytype",dynamicObject.get("bizapplytype"));
        getModel().setDataChanged(false);
    }

    /**
     * 基础数据变更，进行提示
     * @return 查询实体、关联类型或一对多实体是否有变更
     */
    private boolean isDataChanged(){
        // A new record has nothing stored to compare with, so it never counts as changed.
        OperationStatus viewstatus = this.getView().getFormShowParameter().getStatus();
        if(OperationStatus.ADDNEW.equals(viewstatus)){
            return false;
        }
        DynamicObject old = kd.hr.hrcs.bussiness.service.aisearch.EsSyncSchemeConfigService.load((Long) this.getModel().getValue("id"));
        DynamicObject oldQueryEntity=(DynamicObject)old.get("queryentity");
        // 包括老数据
        if(ObjectUtils.isEmpty(oldQueryEntity)){
            return true;
        }
        DynamicObject queryEntity=(DynamicObject)this.getModel().getValue("queryentity");

        // Clearing the entity or picking another id counts as a change.
        if( queryEntity == null || !queryEntity.getString("id").equals(oldQueryEntity.getString("id"))){
            return true;
        }

        // 一对多变更
        String oldRelationType=old.getString("relationtype");
        String relationType=(String)this.getModel().getValue("relationtype");
        // A null form value is treated as "", so stored "1" against an empty form value compares
        // "" with "1" and reports a change.
        if (relationType == null) {
            relationType = "";
        }
        if(!relationType.equals(oldRelationType)){
            return true;
        }
        // 一对多实体变更
        String oldOneTomanyEntity=old.getString("onetomanyentity");
        String oneTomanyEntity=(String)this.getModel().getValue("onetomanyentity");
        if (oneTomanyEntity == null) {
            oneTomanyEntity = "";
        }
        if(!oneTomanyEntity.equals(oldOneTomanyEntity)){
            return true;
        }
        return false;
    }

    private void buttonVisibleControl(){
        String formId = this.getView().getFormShowParameter().getFormId();
        // With auditing on, the combined save-and-sync buttons are hidden; if the record is also
        // submitted ("C"), the separate sync and sync-scheme buttons are shown.
        if(HRBaseDataConfigUtil.getAudit(formId)){
            this.getView().setVisible(false, "saveandsyncscheme");
            this.getView().setVisible(false, "saveandsync");
        }
        // 开启审核且是提交的, 显示同步和同步方案
        if(HRBaseDataConfigUtil.getAudit(formId) && this.getModel().getValue("status").equals("C")){
            this.getView().setVisible(true, "syncscheme");
            this.getView().setVisible(true, "sync");
        }
    }

    /**
     * Colours only the "arrayfiledtxt" cell of the current relation row: blue after model type "3"
     * is chosen, "#333" after the dialog returns.
     */
    private void setCellStyle(String foreColor){
        AbstractGrid grid = (AbstractGrid)this.getView().getControl("queryrelationenrtry");
        ArrayList csList = new ArrayList(1);
        CellStyle cs = new CellStyle();
        cs.setForeColor(foreColor);
        cs.setFieldKey( "arrayfiledtxt");
        int row = getModel().getEntryCurrentRowIndex("queryrelationenrtry");
        cs.setRow(row);
        csList.add(cs);
        grid.setCellStyle(csList);
    }

}
