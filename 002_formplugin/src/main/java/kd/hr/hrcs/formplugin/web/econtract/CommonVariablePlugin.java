/*
 * Edits one common variable in one of two value modes. Mode "1" maps to a business-object field
 * picked from an F7 tree and narrowed by a filter grid; mode "2" uses a free custom key.
 * afterBindData restores the field path and filter grid from the stored record and then sets which
 * controls show. propertyChanged reacts to a new related entity, a mode switch or a cleared
 * property. closedCallBack copies the F7 selection into the model. On save, beforeDoOperation
 * validates the key or serializes the filter and builds the rule text, and a successful save then
 * sets the upgrade flag for the main entity taken from the parent view's "mappingEntity" param.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.econtract.KeywordMappingServiceHelper;

public class CommonVariablePlugin extends TplVariableConfigParentPlugin {

    /**
     * "\w+" used with matches() requires the whole key to be ASCII letters, digits or underscores,
     * with at least one character. For example, "emp_no1" passes, while "emp-no" and "" fail.
     */
    private static Pattern PAT = Pattern.compile("\\w+");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicking the entity property field opens the field-mapping F7 instead of plain text
        // input.
        this.addClickListeners("entityproperty");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Long pkValue = (Long)this.getModel().getDataEntity().getPkValue();
        // A new record (pk null or 0) gets an empty filter grid with no columns, because no entity
        // is chosen yet.
        if (pkValue == null || pkValue == 0L) {
            FilterGrid filterGrid = (FilterGrid)this.getView().getControl("filtergridap");
            filterGrid.setFilterColumns(new ArrayList());
            filterGrid.SetValue(new FilterCondition());
            this.getView().updateView("filtergridap");
        } else {
            DynamicObject commonVariable = KeywordMappingServiceHelper.getCommonVariable(pkValue);
            String getValueWay = commonVariable.getString("getvalueway");
            // Only mode "1" records have a field path and filter to restore.
            if (HRStringUtils.equals("1", getValueWay)) {
                DynamicObject tplVariableConfig =KeywordMappingServiceHelper.getTplVariableConfig(commonVariable.getLong("relateentityid"));
                this.initFilterGrid(tplVariableConfig, commonVariable.getString("filtercondition"), commonVariable.getLong("relateentityid"));
                this.getView().updateView("filtergridap");
                Long relateEntityId = commonVariable.getLong("relateentityid");
                // With no related entity, entityproperty stays empty and the visibility update
                // below is skipped as well.
                if (relateEntityId == 0L) {
                    return;
                }
                String entityNumber = commonVariable.getString("entitynumber");
                String entityField = commonVariable.getString("entityfield");

                String isEntry = tplVariableConfig.getString("isentry");
                String entryNumber = tplVariableConfig.getString("entrynumber");

                ArrayList<String> pathList = Lists.newArrayListWithCapacity(16);
                String[] split = entityField.split("\\.");
                if ("1".equals(isEntry)) {
                    KeywordMappingServiceHelper.getPrePathList(entryNumber, split, pathList);
                } else {
                    KeywordMappingServiceHelper.getPrePathList(entityNumber, split, pathList);
                }

                // Reads a fresh config map on every bind instead of sharing a cached one.
                Map<Long, DynamicObject> allTplVariableConfigMap = KeywordMappingServiceHelper.getAllTplVariableConfigMap();
                Collections.reverse(pathList);
                String entityPath = KeywordMappingServiceHelper.getdisplayEntityPath(relateEntityId, pathList, allTplVariableConfigMap);
                setModelVal("entityproperty", entityPath);
            }
        }
        // Runs for both new and existing records, so the controls match the current mode.
        changeGetvalueway();
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        if ("save".equals(operateKey)) {
            ((AbstractOperate)args.getSource()).getOption().setVariableValue("saveParam", this.getMainEntity());
            String getvalueway = (String)getModelVal("getvalueway");
            if (HRStringUtils.equals("2", getvalueway)) {
                String custkey = (String)getModelVal("custkey");
                // A key that fails the pattern shows a tip and cancels the save.
                if (!PAT.matcher(custkey).matches()) {
                    String msg =  ResManager.loadKDString("请输入1-50位字符，仅支持英文字母、数字或下划线_","CommonVariablePlugin_2", "hrmp-hrcs-formplugin", new Object[0]);
                    this.getView().showTipNotification(msg);
                    args.setCancel(true);
                    return;
                }
            }  else {
                // Every mode other than "2", including "1", takes this branch and stores the
                // filter and rule text.
                String entityId = getModelVal("relateentityid").toString();
                FilterGrid filterGrid = (FilterGrid)this.getControl("filtergridap");
                FilterCondition fc = filterGrid.getFilterGridState().getFilterCondition();
                if (fc != null && !CollectionUtils.isEmpty(fc.getFilterRow())) {
                    Map<String, Object> conditionMap = Maps.newHashMapWithExpectedSize(16);
                    // The condition is stored under the entity id string, such as {"123":
                    // condition}. initFilterGrid reads it back with the same key.
                    conditionMap.put(entityId, fc);
                    String ruleStr = SerializationUtils.toJsonString(conditionMap);
                    if (HRStringUtils.isNotEmpty(ruleStr)) {
                        setModelVal("filtercondition", ruleStr);
                    } else {
                        setModelVal("filtercondition", "");
                        filterGrid.SetValue(new FilterCondition());
                    }
                } else {
                    // An absent or row-less filter clears both the stored condition and the grid.
                    setModelVal("filtercondition", "");
                    filterGrid.SetValue(new FilterCondition());
                }
                String modelVal = (String)getModelVal("entityproperty");
                String entityNumber = (String)getModelVal("entitynumber");
                String ruleStr = (String)getModelVal("filtercondition");
                String entityFiled = (String)getModelVal("entityfield");
                String entityMsg = ResManager.loadKDString("业务对象属性：","CommonVariablePlugin_1","hrmp-hrcs-formplugin", new Object[0]);
                // Builds the rule text the same way the list plugin does for its "ruletext"
                // column: the label plus the displayed path, the entity number, the serialized
                // filter and the entity id.
                String buildFilterDesc = KeywordMappingServiceHelper.buildFilterDesc(entityMsg + modelVal, entityNumber, ruleStr, entityId);
                setModelVal("ruletext", buildFilterDesc);
                setModelVal("mainentity", this.getMainEntity());
                // The record is saved with "variableupgradflag" = "1". After a successful save,
                // afterDoOperation sets the main entity's flag to "2".
                setModelVal("variableupgradflag", "1");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (HRStringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "save")
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // Runs only when the save succeeded, so a failed save leaves the main entity's flag
            // unchanged.
            KeywordMappingServiceHelper.updateModelUpgradFlag(this.getMainEntity(),"2");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if ("entityproperty".equals(key)) {
            this.showEntityFieldMappingF7();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs pca) {
        super.propertyChanged(pca);
        String fieldName = pca.getProperty().getName();
        ChangeData[] changeSet = pca.getChangeSet();
        if ("relateentityid".equals(fieldName)) {
            Object modelVal = getModelVal("relateentityid");
            // An id of 0 means the mapping was cleared, so the filter grid is not rebuilt for it.
            if (((Long)modelVal) == 0L) {
                return;
            }
            DynamicObject tplVariableConfig = KeywordMappingServiceHelper.getTplVariableConfig(modelVal);
            // A new entity starts with an empty condition. Passing null for the id is fine because
            // the stored-condition lookup runs only for a non-empty condition.
            this.initFilterGrid(tplVariableConfig, "", (Long)null);
            this.getView().updateView("filtergridap");
        } else if ("getvalueway".equals(fieldName)) {
            changeGetvalueway();
        } else if ("entityproperty".equals(fieldName)) {
            // Reads only the first change, so it assumes a single-field edit.
            String newValue = (String)changeSet[0].getNewValue();
            if (HRStringUtils.isEmpty(newValue)) {
                FilterGrid filterGrid = (FilterGrid)this.getView().getControl("filtergridap");
                filterGrid.setFilterColumns(new ArrayList());
                filterGrid.SetValue(new FilterCondition());
                this.getView().updateView("filtergridap");
                // Clearing the property also clears the grid and resets the related entity id to
                // 0.
                setModelVal("relateentityid", 0L);
            }
        }
    }

    /**
     * Shows the controls for the current mode and makes only the visible field required, so a
     * hidden field never blocks saving. Values other than "1" and "2" leave the controls
     * unchanged.
     */
    private void changeGetvalueway() {
        String getvalueway = (String)getModelVal("getvalueway");
        TextEdit control = (TextEdit)this.getControl("entityproperty");
        TextEdit custKey = (TextEdit)this.getControl("custkey");
        if (HRStringUtils.equals("1", getvalueway)) {
            this.getView().setVisible(false, new String[] {"custkey"});
            this.getView().setVisible(true, new String[] {"entityproperty", "labelap3", "filtergridap"});
            control.setMustInput(true);
            custKey.setMustInput(false);
        } else if (HRStringUtils.equals("2", getvalueway)) {
            this.getView().setVisible(false, new String[] {"entityproperty", "labelap3", "filtergridap"});
            this.getView().setVisible(true, new String[] {"custkey"});
            control.setMustInput(false);
            custKey.setMustInput(true);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Map<String, Object> returnData = (Map)evt.getReturnData();
        // Null or empty return data, such as an F7 closed without confirming, changes nothing. The
        // callback's action id is not checked.
        if (returnData != null && !returnData.isEmpty()) {
            ListSelectedRowCollection selectedRowCol = (ListSelectedRowCollection)returnData.get("selectedRowCol");
            if (selectedRowCol == null || selectedRowCol.isEmpty()) {
                return;
            }
            ListSelectedRow selectedRowModel = selectedRowCol.get(0);
            // The selected row is serialized to JSON and read back as a map to reach its
            // "entityLocalName", "localName", "entityId" and other fields.
            Map<String, Object> selectRowMap = SerializationUtils.fromJsonString(selectedRowModel.toString(), Map.class);
            ArrayList<String> pathList = Lists.newArrayListWithCapacity(16);
            String entityLocalName = (String)selectRowMap.get("entityLocalName");
            String localName = (String)selectRowMap.get("localName");
            String entityId = selectRowMap.get("entityId").toString();
            String entityNumber = (String)selectRowMap.get("entityNumber");
            String entityField = (String)selectRowMap.get("number");
            String muliLang = (String)selectRowMap.get("isMuliLang");
            DynamicObject tplVariableConfig = KeywordMappingServiceHelper.getTplVariableConfig(entityId);

            // Only the text after the first dot of the entity name is used; for example, "A.B"
            // adds "B". The field name goes first and the entity name second.
            if (entityLocalName.contains(".")) {
                String substring = entityLocalName.substring(entityLocalName.indexOf(".") + 1);
                pathList.add(localName);
                pathList.add(substring);
            } else {
                pathList.add(localName);
                pathList.add(entityLocalName);
            }

            Map<Long, DynamicObject> allTplVariableConfigMap = KeywordMappingServiceHelper.getAllTplVariableConfigMap();
            // The config's "parentid" is the root from which the display path is resolved.
            String entityPath = KeywordMappingServiceHelper.getdisplayEntityPath(tplVariableConfig.getLong("parentid"), pathList, allTplVariableConfigMap);
            setModelVal("entityproperty",entityPath);
            setModelVal("entitynumber",entityNumber);
            setModelVal("relateentityid",entityId);
            setModelVal("entityfield",entityField);
            setModelVal("multilang", muliLang);
        }
    }

    private void showEntityFieldMappingF7() {
        ListShowParameter showParameter = new ListShowParameter();
        // Opens a single-select, untitled tree lookup over the field-mapping bill, sized 900 by
        // 615 pixels.
        showParameter.setFormId("hrcs_entityfieldmpf7tree");
        showParameter.setBillFormId("hrcs_entityfieldmp");
        showParameter.setLookUp(true);
        showParameter.setShowTitle(false);
        showParameter.setMultiSelect(false);
        StyleCss css = new StyleCss();
        css.setWidth("900px");
        css.setHeight("615px");
        showParameter.getOpenStyle().setInlineStyleCss(css);

        Map<String, Object> params = new HashMap(16);
        Map<String, String> formMap = this.setFormNumberList();
        params.put("formNumberList",formMap);
        
        Object modelVal = getModelVal("relateentityid");
        // Passes the current entity id and field so the picker receives the existing mapping.
        // relateentityid must be non-null here, because toString() is called on it.
        params.put("relateentityid",modelVal.toString());
        params.put("entityfield", getModelVal("entityfield"));

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customParams = this.getView().getParentView().getFormShowParameter().getCustomParams();
        // Parent custom params go in last, so they override any same-named key set above.
        params.putAll(customParams);
        showParameter.setCustomParams(params);
        showParameter.setCloseCallBack(new CloseCallBack(this, "showkeywordf7"));
        this.getView().showForm(showParameter);
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> setFormNumberList() {
        // Despite its name, only reads the parent view's "mappingEntity" map, which may be null.
        return (Map)this.getView().getParentView().getFormShowParameter().getCustomParam("mappingEntity");
    }

    private void initFilterGrid(DynamicObject tplVariableConfig, String filterCondition, Long relateEntityId) {
        // The child entity takes precedence over the parent entity. When both are null, the method
        // returns early and leaves the grid's columns and value untouched.
        DynamicObject sonentity = tplVariableConfig.getDynamicObject("sonentity");
        FilterGrid filterGrid = (FilterGrid)this.getView().getControl("filtergridap");
        DynamicObject parententity = tplVariableConfig.getDynamicObject("parententity");
        if (null == sonentity) {
            if (null == parententity) {
                return;
            }
            filterGrid.setEntityNumber(parententity.getString("number"));
            String idByNumber = MetadataDao.getIdByNumber(parententity.getString("number"), MetaCategory.Form);
            this.getMetaData(idByNumber);

            MainEntityType entityType = EntityMetadataCache.getDataEntityType(parententity.getString("number"));
            List<Map<String, Object>> fieldColumns = EntityTypeUtil.getInstance().getFilterColumns(entityType);
            // Parent-entity columns are narrowed by the config through the service helper with
            // "1", while child-entity columns go through getFormHeadField.
            List<Map<String, Object>> filterField = KeywordMappingServiceHelper.getFilterField(fieldColumns, tplVariableConfig, "1");
            filterGrid.setFilterColumns(filterField);
        } else {
            filterGrid.setEntityNumber(sonentity.getString("number"));
            String idByNumber = MetadataDao.getIdByNumber(sonentity.getString("number"), MetaCategory.Form);
            this.getMetaData(idByNumber);

            MainEntityType entityType = EntityMetadataCache.getDataEntityType(sonentity.getString("number"));
            List<Map<String, Object>> fieldColumns = EntityTypeUtil.getInstance().getFilterColumns(entityType);
            List<Map<String, Object>> filterField =getFormHeadField(fieldColumns,sonentity.getString("number"));
            filterGrid.setFilterColumns(filterField);
        }
        if (HRStringUtils.isNotEmpty(filterCondition)) {
            Map<String, Object> conditionMap = SerializationUtils.fromJsonString(filterCondition, Map.class);
            // Picks this entity's entry from the stored map, turns it back into JSON and parses it
            // as a FilterCondition. relateEntityId must be non-null whenever filterCondition is
            // non-empty.
            String condition = SerializationUtils.toJsonString(conditionMap.get(relateEntityId.toString()));
            FilterCondition fc = SerializationUtils.fromJsonString(condition, FilterCondition.class);
            filterGrid.SetValue(fc);
        } else {
            filterGrid.SetValue(new FilterCondition());
        }
    }

    @SuppressWarnings("unchecked")
    private String getMainEntity() {
        Map<String, String> formMap = (Map)this.getView().getParentView().getFormShowParameter().getCustomParam("mappingEntity");
        if (null == formMap) {
            return "";
        } else {
            String mainNumber = "";
            
            for (Map.Entry<String, String> entry : formMap.entrySet()) {
                mainNumber = entry.getKey();
            }
            
            return mainNumber;
        }
    }
}
