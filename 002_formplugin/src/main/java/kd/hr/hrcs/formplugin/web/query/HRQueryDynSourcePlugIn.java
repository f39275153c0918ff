/*
 * Backs the query-entity designer form by extending the platform designer plugin with per-entity
 * release settings, relation-condition editing and entity import. Release settings are the data
 * source type (ALGO, KSQL or ES), the KSQL query type, the union flag and the business apply type.
 * afterCreateNewData loads them into the form through setEntityReleaseInfo, and saveQuerySchema
 * writes them back when barsave is clicked, before the standard save runs. For relation
 * conditions, click opens a modal field picker built from entity field trees; closedCallBack
 * writes the chosen field and a display name into the selected condition row, then mirrors the
 * rows into the page cache. Imported entities get unique aliases from a suffix counter also kept
 * in the page cache, and the extend dialog's callback saves settings for the new entity before
 * opening it.
 */
package kd.hr.hrcs.formplugin.web.query;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.query.QueryDynSourcePlugIn;
import kd.bos.designer.query.QueryEntityTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.isv.ISVService;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.enums.query.BizApplyTypeEnum;
import kd.hr.hbp.common.enums.query.EnumQueryEntityDatasourceType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.aisearch.EsSyncSchemeConfigService;
import kd.hr.hrcs.bussiness.service.multientity.EntityReleaseInfoService;

public class HRQueryDynSourcePlugIn extends QueryDynSourcePlugIn {
    private static final Log logger = LogFactory.getLog(HRQueryDynSourcePlugIn.class);
    /**
     * Form control keys for the data source plan, the KSQL query type and the union checkbox;
     * setEntityReleaseInfo fills them from the release info and the save methods read them back.
     */
    private static final String RADIO_GROUP_QUERY_PLAN = "radiogroupqueryplan";
    private static final String RADIO_GROUP_QUERY_TYPE = "radiogroupquerytype";
    private static final String CHECKBOX_UNION = "checkboxuseunion";

    /**
     * Field names on the release-info object that pair with the three controls above;
     * queryentityname is the lookup key set when a new record is generated.
     */
    private static final String FIELD_DATASOURCE_TYPE = "datasourcetype";
    private static final String FIELD_KSQL_QUERYTYPE = "ksqlquerytype";
    private static final String FIELD_KSQL_USEUNION = "ksqluseunion";
    private static final String FIELD_QUERYENTITYNAME = "queryentityname";

    private static final String BAR_SAVE = "barsave";
    // 业务应用类型
    private static final String FIELD_BIZAPPLYTYPE= "bizapplytype";
    /**
     * Control hidden when the business apply type is AI, both on load and when the type changes.
     */
    private static final String FLEXQUERYPLAN = "flexqueryplan";

    private static final String ADVCONTOOLBARRELATION = "advcontoolbarrelation";
    /**
     * Action id of the extension dialog's close callback, routed by closedCallBack to
     * openExtendQueryEntity.
     */
    private static final String BOS_DEVP_EXTAPPEXTPAGE = "bos_devp_extappextpage";

    // 查询关系前端缓存
    private HashMap<String, List<QueryCondition>> queryDataMap = new HashMap<>();

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);

        // 新建时取到查询实体的发布配置，然后为页面赋值
        String number = (String)getView().getFormShowParameter().getCustomParam("queryEntityNumber");
        // The caller passes the query entity number as a custom parameter; its stored release info
        // decides the initial data source plan, query type, union flag and business apply type.
        setEntityReleaseInfo(number);

        // A non-empty id means existing designer metadata is open, so its ownership is checked
        // against the current ISV.
        String id = (String)this.getModel().getValue("id");
        if (StringUtils.isNotEmpty(id)) {
            AbstractMetadata metadata = MetadataDao.readMeta(id, MetaCategory.Form);
            // 如果当前查询实体不是ISV自己的，不允许再更改
            String currentIsv = ISVService.getISVInfo().getId();
            // Locks the business apply type and the query plan when the metadata belongs to
            // another ISV or is an extension (has a parent id). For an extension the plan is
            // unlocked again. So: own entity without parent locks nothing; another ISV's entity
            // without parent locks both; any entity with a parent locks only the business apply
            // type.
            if (!metadata.getIsv().equals(currentIsv) || !StringUtils.isEmpty(metadata.getParentId())) {
                this.getView().setEnable(Boolean.FALSE, FIELD_BIZAPPLYTYPE, FLEXQUERYPLAN);
                if (!StringUtils.isEmpty(metadata.getParentId())) {
                    this.getView().setEnable(Boolean.TRUE, FLEXQUERYPLAN);
                }
            }
        }
    }

    private void setEntityReleaseInfo(String queryEntityName) {
        // Lookup order is release info under this entity's own name, then under the name of the
        // entity its inheritpath points to, then a plain ALGO default with nothing else set.
        DynamicObject dynamicObject = EntityReleaseInfoService.getEntityReleaseInfoByName(queryEntityName);
        // 当前查询实体找不到对应的配置信息时，从父查询实体中找一下
        if(dynamicObject == null){
            // 如果从父实体中也找不到配置，那默认使用ALGO查询
            String inheritpath = (String) getModel().getValue("inheritpath");
            // inheritpath holds the id of the entity being extended, so it is resolved to a type
            // to get the name the parent's release info is stored under.
            if(StringUtils.isNotEmpty(inheritpath)) {
                try {
                    MainEntityType entityType = EntityMetadataCache.getDataEntityTypeById(inheritpath);
                    dynamicObject = EntityReleaseInfoService.getEntityReleaseInfoByName(entityType.getName());
                } catch (Exception ex) {
                    // A failed lookup is only logged; the code then falls through to the ALGO
                    // default below.
                    logger.info("dirty data!", ex.getMessage());
                }
            }
            if(dynamicObject == null){
                // Returning here leaves the query type, union flag and business apply type at
                // whatever the form already holds.
                getModel().setValue(RADIO_GROUP_QUERY_PLAN, EnumQueryEntityDatasourceType.ALGO.getType());
                return;
            }
        }
        String datasourcetype = (String) dynamicObject.get(FIELD_DATASOURCE_TYPE);
        // A stored record with an empty data source type is also treated as ALGO.
        if(StringUtils.isEmpty(datasourcetype)){
            getModel().setValue(RADIO_GROUP_QUERY_PLAN, EnumQueryEntityDatasourceType.ALGO.getType());
        }else{
            getModel().setValue(RADIO_GROUP_QUERY_PLAN, datasourcetype);
        }
        Object ksqlquerytype = dynamicObject.get(FIELD_KSQL_QUERYTYPE);
        // The query type is copied only when stored non-empty, so an ALGO or ES record, which the
        // save methods store with a null query type, leaves the radio group as it is.
        if(ksqlquerytype != null && StringUtils.isNotEmpty(ksqlquerytype.toString())){
            getModel().setValue(RADIO_GROUP_QUERY_TYPE, dynamicObject.get(FIELD_KSQL_QUERYTYPE));
        }
        // The union flag is copied as stored, including null.
        getModel().setValue(CHECKBOX_UNION, dynamicObject.get(FIELD_KSQL_USEUNION));
        // AI类型时隐藏查询方案
        getModel().setValue(FIELD_BIZAPPLYTYPE, dynamicObject.getString(FIELD_BIZAPPLYTYPE));
        // Mirrors propertyChanged: AI hides the query plan, while other values leave its
        // visibility unchanged here.
        if (BizApplyTypeEnum.AI.getValue().equals(dynamicObject.getString(FIELD_BIZAPPLYTYPE))) {
            getView().setVisible(Boolean.FALSE, FLEXQUERYPLAN);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        String itemKey = evt.getItemKey();
        // The number is lowercased before any button is handled, so the name later used for the
        // release info in itemClick is lowercase too.
        String number = (String) getModel().getValue("number");
        if (StringUtils.isNotEmpty(number)) {
            getModel().setValue("number", number.toLowerCase());
        }

        // An entity counts as already extended if any bos_formmeta record has its inheritpath set
        // to this entity's id; in that case extending is cancelled with a tip.
        if ("barextend".equals(itemKey)) {
            // 判断当前查询实体是否已经扩展过
            String queryEntityId = (String) getView().getModel().getValue("id");
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_formmeta");
            if (serviceHelper.isExists(new QFilter("inheritpath", "=", queryEntityId))) {
                getView().showTipNotification(ResManager.loadKDString("一个查询实体只允许扩展一次", "HRQueryDynSourcePlugIn_3", "hrmp-hrcs-formplugin"));
                evt.setCancel(true);
                return;
            }
        }

        // Save skips the base class handler; every other key, including barextend after passing
        // the check above, goes to super.beforeItemClick.
        if (BAR_SAVE.equals(itemKey)) {
            // 保存前的页面信息校验
            List<String> res = HRQueryDynSourceValid.pageInfoChecker(this.getModel(), this.getPageCache());
            if (!res.isEmpty()) {
                StringBuilder message = new StringBuilder();
                for (String msg : res) {
                    message.append(msg).append("\r\n");
                }

                this.getView().showMessage(ResManager.loadKDString("校验失败", "HRQueryDynSourcePlugIn_4", "hrmp-hrcs-formplugin"), message.toString(), MessageTypes.Default);
                evt.setCancel(true);
            }

            // This check runs even when the validation above already cancelled, so both the dialog
            // and the tip can appear. A KSQL plan must have a query type chosen before saving.
            String datasourcetype = (String) getModel().getValue(RADIO_GROUP_QUERY_PLAN);
            if (datasourcetype.equals(EnumQueryEntityDatasourceType.KSQL.getType())) {
                String queryType = (String) getModel().getValue(RADIO_GROUP_QUERY_TYPE);
                if (StringUtils.isEmpty(queryType)) {
                    getView().showTipNotification(ResManager.loadKDString("请选择查询方式", "HRQueryDynSourcePlugIn_1", "hrmp-hrcs-formplugin"));
                    evt.setCancel(true);
                }
            }
        } else {
            super.beforeItemClick(evt);
        }

    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        super.tabSelected(evt);
        String currentTab = evt.getTabKey();
        // The relation entry is rebuilt from queryentityentry on every visit to this tab,
        // discarding the rows shown before.
        if ("tabqueryrelation".equals(currentTab)) {
            // 点“实体关联信息”页签时初始化其分录的数据
            initQueryrelationEnrtry();
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // When the caller passes sources, that value fixes the business apply type and the field
        // is locked against change.
        String sources = (String)this.getView().getFormShowParameter().getCustomParam("sources");
        if (StringUtils.isNotEmpty(sources)) {
            this.getModel().setValue(FIELD_BIZAPPLYTYPE, sources);
            this.getView().setEnable(Boolean.FALSE, FIELD_BIZAPPLYTYPE);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }

    public void click(EventObject evt) {
        // Handles clicks on the four text fields of the condition entry; clicks from other sources
        // are ignored.
        if (evt.getSource() instanceof TextEdit) {
            TextEdit textEdit = (TextEdit) evt.getSource();
            // Child side needs a selected relation row with a child alias and a selected condition
            // row, otherwise nothing opens. The picker shows only the child entity's fields and is
            // preselected with the row's current child field.
            if ("relachildentityprop".equals(textEdit.getKey()) || "relachilddisplayname".equals(textEdit.getKey())) {
                // 点子实体字段时，弹出选择字段框，selectFieldValue是已配置的关联字段
                DynamicObject dynRelationObject = getEntryCurrentSelectDynamicObject("queryrelationenrtry");
                if (dynRelationObject == null) {
                    return;
                }
                String childEntityAlias = dynRelationObject.getString("childentityalias");
                if (childEntityAlias == null) {
                    return;
                }
                DynamicObject dynRelaCondtionObject = getEntryCurrentSelectDynamicObject("queryrelaconditionentry");
                if (dynRelaCondtionObject == null) {
                    return;
                }
                String childEntityProp = dynRelaCondtionObject.getString("relachildentityprop");
                // The alias is mapped to an entity number through the imported entities or the
                // main entity; see getEntityNumberByAlias.
                String childEntityNumber = getEntityNumberByAlias(childEntityAlias);
                MainEntityType dt = EntityMetadataCache.getDataEntityType(childEntityNumber);
                TreeNode childEntityFieldTreeNode = buildTreeNodesByEntityType(dt, childEntityAlias);
                showQueryFieldModifyValForm(childEntityFieldTreeNode, childEntityNumber, childEntityAlias, "relachildentityprop", childEntityProp);
            } else if ("relaparententityprop".equals(textEdit.getKey()) || "relaparentdisplayname".equals(textEdit.getKey())) {
                // 点父实体字段时
                DynamicObject dynRelationObject = getEntryCurrentSelectDynamicObject("queryrelationenrtry");
                if (dynRelationObject == null) {
                    return;
                }

                // Parent side needs both aliases because the picker offers the parent's fields
                // plus the child's fields.
                String parentEntityAlias = dynRelationObject.getString("parententityalias");
                String childEntityAlias = dynRelationObject.getString("childentityalias");
                if (parentEntityAlias == null || childEntityAlias == null) {
                    return;
                }

                DynamicObject dynRelaCondtionObject = getEntryCurrentSelectDynamicObject("queryrelaconditionentry");
                if (dynRelaCondtionObject == null) {
                    return;
                }
                String parentEntityProp = dynRelaCondtionObject.getString("relaparententityprop");
                String parentEntityNumber = getEntityNumberByAlias(parentEntityAlias);
                String childEntityNumber = getEntityNumberByAlias(childEntityAlias);
                MainEntityType childDT = EntityMetadataCache.getDataEntityType(childEntityNumber);
                MainEntityType parentDT = EntityMetadataCache.getDataEntityType(parentEntityNumber);
                TreeNode childEntityFieldTreeNode = buildTreeNodesByEntityType(childDT, childEntityAlias);
                // The child tree is collapsed and nested under the parent tree, so a field from
                // either entity can be picked; closedCallBack tells them apart by the
                // parent-number prefix on the returned value.
                childEntityFieldTreeNode.setExpend(false);
                childEntityFieldTreeNode.setIsOpened(false);

                TreeNode parentEntityFieldTreeNode = buildTreeNodesByEntityType(parentDT, parentEntityAlias);
                parentEntityFieldTreeNode.addChild(childEntityFieldTreeNode);
                showQueryFieldModifyValForm(parentEntityFieldTreeNode, parentEntityNumber, parentEntityAlias, "relaparententityprop", parentEntityProp);
            }
        }
    }

    /**
     * 实体关联条件中，点字段时打开选择字段框并传入已配置的字段值
     */
    private void showQueryFieldModifyValForm(TreeNode entityFieldTreeNode, String entityNumber, String entityAlias, String actionId, String selectFieldValue) {
        // Opens the modal field picker. actionId doubles as the close-callback id, which is how
        // closedCallBack knows whether to fill the child or the parent column.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cts_queryfieldmodifyvalf7");
        // The tree is sent as JSON together with the alias, the number and the currently
        // configured field, so the picker can show the existing choice.
        String nodesJson = SerializationUtils.toJsonString(entityFieldTreeNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.getCustomParams().put("entityalias", entityAlias);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("selectfieldvalue", selectFieldValue);
        // rowindex is the current condition row for the child side, 0 for the parent side and -1
        // for any other action id.
        if ("relachildentityprop".equals(actionId)) {
            showParameter.getCustomParams().put("rowindex", getModel().getEntryCurrentRowIndex("queryrelaconditionentry"));
        } else if ("relaparententityprop".equals(actionId)) {
            showParameter.getCustomParams().put("rowindex", 0);
        } else {
            showParameter.getCustomParams().put("rowindex", -1);
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        this.getView().showForm(showParameter);
    }

    private TreeNode buildTreeNodesByEntityType(MainEntityType mainEntityType, String nodePrex) {
        // Builds a field tree for the entity type with the primary key field included, passing the
        // alias as node prefix to HRQueryEntityParseHelper.buildBillTreeNodes.
        QueryEntityTreeBuildParameter parameter = new QueryEntityTreeBuildParameter(mainEntityType);
        parameter.setIncludePKField(true);
        return HRQueryEntityParseHelper.buildBillTreeNodes(parameter, true, ".id", nodePrex);
    }

    private DynamicObject getEntryCurrentSelectDynamicObject(String entryPropNumber) {
        // Returns null when the key is empty, the entry has no rows or no row is current (index
        // below zero).
        DynamicObject dynObject = null;
        if (!StringUtils.isEmpty(entryPropNumber)) {
            // {entryPropNumber}—为分录字段key
            DynamicObjectCollection dynColl = getModel().getEntryEntity(entryPropNumber);
            int selectRowIndex = getModel().getEntryCurrentRowIndex(entryPropNumber);
            if (selectRowIndex >= 0 && dynColl.size() > 0) {
                dynObject = dynColl.get(selectRowIndex);
            }
        }
        return dynObject;
    }

    private String getEntityNumberByAlias(String entityAlias) {
        // Resolution order is a row of queryentityentry whose entityalias matches exactly, else
        // the main entity's number when the alias equals mainentityalias, else null. Example: a
        // row with alias emp1 returns that row's entitynumber.
        String entityNumber = null;
        if (!StringUtils.isEmpty(entityAlias)) {
            DynamicObjectCollection dynColl = getModel().getEntryEntity("queryentityentry");
            for (DynamicObject dynObj : dynColl) {
                String curEntityAlias = dynObj.getString("entityalias");
                if (curEntityAlias.equals(entityAlias)) {
                    entityNumber = dynObj.getString("entitynumber");
                    break;
                }
            }
        }

        // Falls back to the main entity, which is not a row of queryentityentry, only when no
        // imported entity matched.
        if ((entityNumber == null) && (entityAlias != null)) {
            String mainEntityAlias = (String) this.getModel().getValue("mainentityalias");
            if (mainEntityAlias.equals(entityAlias)) {
                DynamicObject mainEntity = (DynamicObject) this.getModel().getValue("mainentityname");
                if (mainEntity != null) {
                    entityNumber = mainEntity.getString("number");
                }
            }
        }
        return entityNumber;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        String itemKey = evt.getItemKey();
        // The plan is read once before the standard handling, so the ES check after
        // super.itemClick uses the value at click time.
        final String datasourcetype = (String) getModel().getValue(RADIO_GROUP_QUERY_PLAN);
        // Release info is written before the standard save runs, under the lowercased entity
        // number.
        if ("barsave".equals(itemKey)) {
            logger.error("itemClick->datasourcetype=".concat(datasourcetype));
            final String queryEntityName = ((String) getModel().getValue("number")).toLowerCase();
            saveQuerySchema(datasourcetype, queryEntityName);
        }

        // Deleting relations with an empty relation entry shows a message and skips the standard
        // handling; with rows present it falls through to super.
        if ("btnqueryrelationdelete".equals(itemKey)) {
            DynamicObjectCollection queryRelationEnrtry = getModel().getEntryEntity("queryrelationenrtry");
            if (queryRelationEnrtry.size() == 0) {
                getView().showMessage(ResManager.loadKDString("请先维护实体关联信息", "HRQueryDynSourcePlugIn_2",
                        "hrmp-hrcs-formplugin"));
                return;
            }
        } else if ("btnimportentity".equals(itemKey)) {
            // Opens the entity list for multi-selection, limited by modeltype to the listed model
            // types. The result arrives in closedCallBack under btnimportentity and is handled by
            // setImportEntry. Returning here keeps the standard handler out of it.
            ListShowParameter showParameter = ShowFormHelper.createShowListForm(
                    "bos_entityobject", true, 0, true);
            // 传入模型类型
            showParameter.setCustomParam("modeltype", "BaseFormModel,BillFormModel,BalanceModel");
            showParameter.setCloseCallBack(new CloseCallBack(this, "btnimportentity"));
            this.getView().showForm(showParameter);
            return;
        }

        // 调用标准处理
        super.itemClick(evt);

        // After an ES save, a confirmation form for building the ES index opens only when the
        // entity has no ES sync config yet and is not an extension.
        if ("barsave".equals(itemKey) && datasourcetype.equals(EnumQueryEntityDatasourceType.ES.getType())) {
            // 判断弹窗再次确认是否构建ES索引
            Object queryentityid = getModel().getValue("id");
            DynamicObject object = EsSyncSchemeConfigService.loadByQueryentityId((String) queryentityid);
            boolean extentQueryentity = EntityReleaseInfoService.isExtentQueryentity((String) queryentityid);
            if (object == null && !extentQueryentity) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("hrcs_esconfigconfirm");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("queryentityid", queryentityid);
                showParameter.setCustomParam("bizapplytype", getModel().getValue(FIELD_BIZAPPLYTYPE));

                getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        // Choosing AI forces the ES data source and hides the query plan; any other type shows the
        // plan again. The nested change of the plan field carries a different key, so it does not
        // re-enter this branch.
        String fieldKey = evt.getProperty().getName();
        if (FIELD_BIZAPPLYTYPE.equals(fieldKey)) {
            if (BizApplyTypeEnum.AI.getValue().equals(getModel().getValue(FIELD_BIZAPPLYTYPE))) {
                getModel().setValue(RADIO_GROUP_QUERY_PLAN, EnumQueryEntityDatasourceType.ES.getType());
                getView().setVisible(Boolean.FALSE, FLEXQUERYPLAN);
            } else {
                getView().setVisible(Boolean.TRUE, FLEXQUERYPLAN);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Both picker action ids are handled here, and the returned value is the chosen field
        // number.
        if (closedCallBackEvent.getActionId().equalsIgnoreCase("relachildentityprop")
                || closedCallBackEvent.getActionId().equalsIgnoreCase("relaparententityprop")) {

            // 更新关联条件分录数据
            DynamicObjectCollection dynColl = getModel()
                    .getEntryEntity("queryrelaconditionentry");
            // Nothing is written when no condition row is current or when the picker returned an
            // empty value.
            int selectRowIndex = getModel().getEntryCurrentRowIndex("queryrelaconditionentry");

            // flag=1 表示选择的是子实体字段，否则是父实体字段
            int flag = closedCallBackEvent.getActionId().equalsIgnoreCase("relachildentityprop") ? 1 : 2;
            if (selectRowIndex >= 0) {
                DynamicObject dynObject = dynColl.get(selectRowIndex);
                String selectFieldNumber = (String) closedCallBackEvent.getReturnData();

                if (StringUtils.isEmpty(selectFieldNumber)) {
                    return;
                }

                String selectFieldDisplayName = "";
                // On the parent side, a value prefixed with the parent entity number plus a dot
                // came from the parent tree. It is stored without that prefix, with a display name
                // built against the parent alias (mode 2). Any other value came from the nested
                // child tree and keeps its form, with a display name built against the child alias
                // (mode 1). Example: parent number p and value p.name store name.
                if (flag == 2) {
                    DynamicObject dynRelationObject = getEntryCurrentSelectDynamicObject("queryrelationenrtry");
                    String parentEntityAlias = dynRelationObject == null ? null
                            : dynRelationObject.get("parententityalias").toString();
                    String parentEntityName = getEntityNumberByAlias(parentEntityAlias);
                    if (parentEntityName != null && selectFieldNumber.startsWith(parentEntityName + ".")) {
                        selectFieldNumber = selectFieldNumber.substring(parentEntityName.length() + 1);
                        selectFieldDisplayName = assembleRelPropDisplayName(selectFieldNumber, 2);
                    } else {
                        selectFieldDisplayName = assembleRelPropDisplayName(selectFieldNumber, 1);
                    }
                } else {
                    selectFieldDisplayName = assembleRelPropDisplayName(selectFieldNumber, 1);
                }

                if (flag == 1) {
                    dynObject.set("relachildentityprop", selectFieldNumber);
                    dynObject.set("relachilddisplayname", selectFieldDisplayName);
                } else {
                    dynObject.set("relaparententityprop", selectFieldNumber);
                    dynObject.set("relaparentdisplayname", selectFieldDisplayName);
                }
                // Refreshes the condition entry so the new values show.
                this.getView().updateView("queryrelaconditionentry");

                // 将当前关联条件存入缓存，键为：父实体别名:子实体别名
                putRelInCacheData();
            }
        } else if (closedCallBackEvent.getActionId().equalsIgnoreCase(BOS_DEVP_EXTAPPEXTPAGE)) {
            openExtendQueryEntity(closedCallBackEvent);
        } else if (closedCallBackEvent.getActionId().equalsIgnoreCase("btnimportentity")) {
            setImportEntry(closedCallBackEvent);
        } else {
            // Any other action id, including those opened by the base designer, goes to the base
            // handler.
            super.closedCallBack(closedCallBackEvent);
        }
    }

    /**
     * 父子实体在关联信息分录行选中时，父实体与子实体的关联条件需要放在集合中，键为：父实体别名:子实体别名，值为关联条件列表
     */
    private void putRelInCacheData() {
        // Both aliases come from the currently selected relation row and are empty strings when
        // none is selected.
        String currentParentEntityAlias = getCurrentSelectedParentEntityAlias();
        String currentChildEntityAlias = getCurrentSelectedChildEntityAlias();

        DynamicObjectCollection dynColl = getModel().getEntryEntity("queryrelaconditionentry");
        List<QueryCondition> conditionList = new ArrayList<>();
        // Rows missing the parent field, condition type or child field are left out, so a
        // half-filled row is not cached.
        for (DynamicObject dynObj : dynColl) {
            String qsconditionrowid = dynObj.getString("qsconditionrowid");
            String parententityprop = dynObj.getString("relaparententityprop");
            String conditiontype = dynObj.getString("relaconditiontype");
            String childentityprop = dynObj.getString("relachildentityprop");

            if(parententityprop==null || conditiontype == null || childentityprop == null){
                continue;
            }
            QueryCondition condition = new QueryCondition(qsconditionrowid, parententityprop, conditiontype, childentityprop);
            conditionList.add(condition);
        }

        // An existing cache entry is read, the list for this parent:child pair is replaced and the
        // whole map is written back, so pairs edited earlier are kept. Example: editing the
        // relation from main to emp1 writes key main:emp1. Without a cache entry, the map held in
        // the field seeds it.
        String pageCacheData = this.getPageCache().get("QueryDynSourcePlugInCache");
        if (pageCacheData != null) {
            LinkedHashMap<String, List> queryDataMap = (LinkedHashMap) SerializationUtils.fromJsonString(pageCacheData, Map.class);
            queryDataMap.put(currentParentEntityAlias + ":" + currentChildEntityAlias, conditionList);
            this.getPageCache().put("QueryDynSourcePlugInCache", SerializationUtils.toJsonString(queryDataMap));
        } else {
            this.queryDataMap.put(currentParentEntityAlias + ":" + currentChildEntityAlias, conditionList);
            this.getPageCache().put("QueryDynSourcePlugInCache", SerializationUtils.toJsonString(this.queryDataMap));
        }
    }

    /**
     * 当选中子实体时，获取子实体别名
     */
    private String getCurrentSelectedChildEntityAlias() {
        DynamicObject dynObject = getEntryCurrentSelectDynamicObject("queryrelationenrtry");
        // An empty string rather than null is returned when no relation row is selected.
        if (dynObject == null) {
            return "";
        }
        return dynObject.getString("childentityalias");
    }

    /**
     * 当选中父实体是，获取父实体别名
     */
    private String getCurrentSelectedParentEntityAlias() {
        DynamicObject dynObject = getEntryCurrentSelectDynamicObject("queryrelationenrtry");
        if (dynObject == null) {
            return "";
        }
        return dynObject.getString("parententityalias");
    }



    private String assembleRelPropDisplayName(String propName, int flag) {
        // flag 1 resolves the child alias of the selected relation row; any other flag resolves
        // the parent alias.
        String entityAlias = "";
        if(flag == 1){
            entityAlias = getCurrentSelectedChildEntityAlias();
        }else{
            entityAlias = getCurrentSelectedParentEntityAlias();
        }
        String entityNumber = getEntityNumberByAlias(entityAlias);
        String entityName = getEntityNameByAlias(entityAlias);
        // Neither the imported entities nor the main entity matched the alias, for example when no
        // relation row is selected; this is raised as a system error.
        if (entityName == null) {
            throw new KDException(BosErrorCode.systemError);
        }

        String propDisplayName = propName;
        String[] propNames = StringUtils.split(propName, true, new char[]{'.'});
        // 取的是子实体字段，并且格式为：子实体别名.Number或子实体别名.Number.prop
        if (flag == 1 && propNames.length > 1 && (propNames[0].equals(entityAlias) || propNames[0].equals(entityNumber))) {
            String displayName = findPorpDisplayName(entityNumber, entityName, propName);
            propDisplayName = displayName + "(" + propName + ")";
        }else if(flag == 2){
            String displayName = findPorpDisplayName(entityNumber, entityName, propName);
            displayName = displayName.substring(entityName.length() + 1);
            propDisplayName = displayName + "(" + propName + ")";
        }

        return propDisplayName;
    }

    private String findPorpDisplayName(String entityNumber, String entityName, String propName) {
        String displayName = "";
        // Splits the path into an optional base-data property name and a field. Three segments
        // a.b.c give base b and field c; four segments a.b.c.d give base b and field c.d; other
        // counts use the last segment as the field with no base.
        String[] propNames = StringUtils.split(propName, true, new char[]{'.'});
        String fieldValue = null,fieldBaseData = "";
        if (propNames.length == 0) {
            fieldValue = propName;
        }else if(propNames.length == 3){
            fieldBaseData = propNames[propNames.length - 2];
            fieldValue = propNames[propNames.length - 1];
        }else if(propNames.length == 4){
            fieldBaseData = propNames[propNames.length - 3];
            fieldValue = propNames[propNames.length - 2] + "." + propNames[propNames.length - 1];
        }else {
            fieldValue = propNames[propNames.length - 1];
        }
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        String baseName = "";
        // Scans the top-level properties. A match on the base-data name ends the scan and hands
        // the field lookup to findPropertity; a property named like the field sets the display
        // name directly. Display names fall back to the property alias when null.
        for (IDataEntityProperty dtProp : properties) {
            if (dtProp.getName().equals(fieldBaseData)) {
                if (dtProp.getDisplayName() != null) {
                    baseName = dtProp.getDisplayName().toString();
                }else {
                    baseName = dtProp.getAlias();
                }
                //如果是基础资料和分录，则需要递归获得displayName
                displayName = findPropertity(fieldValue, dtProp);
                break;
            } else {
                if (dtProp.getName().equals(fieldValue)) {
                    if (dtProp.getDisplayName() != null) {
                        displayName = dtProp.getDisplayName().toString();
                    } else {
                        displayName = dtProp.getAlias();
                    }
                }
            }
        }
        //如果有基础资料的name，displayname则需要拼接
        if (!StringUtils.isEmpty(baseName)) {
            displayName = baseName+"."+displayName;
        }
        //拼接上实体的displayname前缀
        displayName = entityName + "." + displayName;
        return displayName;
    }
    private String findPropertity(String fieldValue, IDataEntityProperty dtProp) {
        String displayName = "";
        MainEntityType bdType2 = null;
        DataEntityPropertyCollection properties = null;
        // Only base-data and entry properties have nested fields; for any other property the
        // result is an empty string.
        if (dtProp instanceof BasedataProp) {
            BasedataProp bdProp2 = (BasedataProp) dtProp;
            bdType2 = (MainEntityType) bdProp2.getComplexType();
            properties = bdType2.getProperties();
        } else if (dtProp instanceof EntryProp) {
            EntryProp entryProp = (EntryProp) dtProp;
            IDataEntityType entryEntitytype = entryProp.getItemType();
            properties = entryEntitytype.getProperties();
        }
        if (null != properties) {
            //如果存在两个层级
            String[] fieldValueArray = fieldValue.split("\\.");
            //判断与当前的basedataprop一致
            String baseDataProp = fieldValueArray[0];
            for (IDataEntityProperty baseProp : properties) {
                if (fieldValueArray.length > 1 && baseProp instanceof BasedataProp && baseProp.getName().equals(baseDataProp)) {
                    String baseDataPropVal = fieldValueArray[1];
                    BasedataProp bdProp2 = (BasedataProp) baseProp;
                    bdType2 = (MainEntityType) bdProp2.getComplexType();
                    properties = bdType2.getProperties();
                    for (IDataEntityProperty endBaseProp : properties) {
                        if (endBaseProp.getName().equals(baseDataPropVal)) {
                            displayName = bdProp2.getDisplayName()==null ? bdProp2.getAlias() : bdProp2.getDisplayName().toString();
                            String propDisplayName = endBaseProp.getDisplayName()==null ? endBaseProp.getAlias() : endBaseProp.getDisplayName().toString();
                            displayName = displayName + "." + propDisplayName;
                            return displayName;
                        }
                    }
                } else {
                    if (baseProp.getName().equals(fieldValue)) {
                        if (baseProp.getDisplayName() != null) {
                            displayName = baseProp.getDisplayName().toString();
                        } else {
                            displayName = baseProp.getAlias();
                        }
                        break;
                    }
                }
            }
        }
        return displayName;
    }

    private String getEntityNameByAlias(String entityAlias) {
        // Same lookup order as getEntityNumberByAlias, returning entityname from the row or the
        // main entity's name.
        String entityName = null;
        if (!StringUtils.isEmpty(entityAlias)) {
            DynamicObjectCollection dynColl = getModel().getEntryEntity("queryentityentry");
            for (DynamicObject dynObj : dynColl) {
                String curEntityAlias = dynObj.getString("entityalias");
                if (entityAlias.equals(curEntityAlias)) {
                    entityName = dynObj.getString("entityname");
                    break;
                }
            }
        }

        if (entityName == null) {
            String mainEntityAlias = (String) this.getModel().getValue("mainentityalias");
            if (entityAlias.equals(mainEntityAlias)) {
                DynamicObject mainEntity = (DynamicObject) this.getModel().getValue("mainentityname");
                if (mainEntity != null) {
                    entityName = mainEntity.getString("name");
                }
            }
        }

        return entityName;
    }

    private void setImportEntry(ClosedCallBackEvent closedCallBackEvent) {
        // Return data is the list rows picked in the entity list; null means the list closed
        // without a selection, and nothing is added.
        ListSelectedRowCollection selectRowColl = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (selectRowColl != null) {
            // Collects one new row per selected entity with its name, number and alias, then
            // appends them all in one batch.
            TableValueSetter vs = new TableValueSetter(new String[0]);
            vs.addField("entityname", new Object[0]);
            vs.addField("entitynumber", new Object[0]);
            vs.addField("entityalias", new Object[0]);

            String mainEntityAlias = (String) this.getModel().getValue("mainentityalias");
            DynamicObjectCollection dynColl = getModel().getEntryEntity("queryentityentry");
            // Aliases present before this import; rows added in this batch are not put in this
            // list.
            List<String> aliasLList = dynColl.stream().map(dyo -> dyo.getString("entityalias")).collect(Collectors.toList());

            // 获取后缀map（entitynumber -> suffix）
            String mapStr = getPageCache().get("entityAliasSuffix");

            HashMap<String, Integer> entityAliasSuffix;
            // The map from entity number to the next suffix to try persists in the page cache
            // across imports, so repeated imports of one entity keep counting up.
            if (HRStringUtils.isNotEmpty(mapStr)) {
                entityAliasSuffix = (HashMap) SerializationUtils.fromJsonString(mapStr, Map.class);
            } else {
                entityAliasSuffix = new HashMap<>(16);
            }

            for (ListSelectedRow selectRow : selectRowColl) {
                // Suffixes start at 1 for an entity not seen before.
                Integer integer = entityAliasSuffix.get(selectRow.getNumber());
                if (integer == null) {
                    integer = 1;
                }
                String subEntityAlias = selectRow.getNumber();
                String sunEntityName = selectRow.getName();
                String nowEntityAlias = subEntityAlias + integer;

                // 排除 主实体别名相同||列表分录字别名相同
                if (mainEntityAlias.equals(subEntityAlias) || aliasLList.contains(subEntityAlias)) {
                    // When the entity number clashes with the main alias or an existing alias, the
                    // first free suffix from the stored start is appended to both alias and name,
                    // and the next value is stored. Example: number hrpi_a already present and an
                    // empty map give alias hrpi_a1, and the map then holds 2. Without a clash the
                    // alias is the plain entity number.
                    while (aliasLList.contains(nowEntityAlias)) {
                        integer++;
                        nowEntityAlias = subEntityAlias + integer;
                    }
                    subEntityAlias = subEntityAlias + integer;
                    sunEntityName = sunEntityName + integer;
                    entityAliasSuffix.put(selectRow.getNumber(), ++integer);
                }

                // The entity number column keeps the number without a suffix.
                vs.addRow(new Object[]{sunEntityName, selectRow.getNumber(), subEntityAlias});
            }
            getPageCache().put("entityAliasSuffix", SerializationUtils.toJsonString(entityAliasSuffix));
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.batchCreateNewEntryRow("queryentityentry", vs);
        }
    }

    private void openExtendQueryEntity(ClosedCallBackEvent closedCallBackEvent) {

        // The extension dialog returns a map with success, data and message.
        Map dataMap = (Map) closedCallBackEvent.getReturnData();
        if (dataMap != null) {
            Boolean isSuccess = (Boolean) dataMap.get("success");
            if (isSuccess) {
                // data carries bizpageid, the id of the new extended query entity, and bizappid.
                JSONObject jsonObject = (JSONObject) dataMap.get("data");
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("hrcs_querydynsource");
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

                // 1.保存设置
                String queryEntityId = (String) jsonObject.get("bizpageid");
                String queryEntityNumber = MetadataDao.getNumberById(queryEntityId);
                final String datasourcetype = (String) this.getModel().getValue(RADIO_GROUP_QUERY_PLAN);
                // Release info is saved for the new entity with the current plan before the new
                // entity is opened, so its own afterCreateNewData finds settings through
                // queryEntityNumber.
                saveQuerySchema(datasourcetype, queryEntityNumber);

                showParameter.setCustomParam("queryEntityNumber", queryEntityNumber);
                showParameter.setCustomParam("queryEntityId", queryEntityId);
                showParameter.setCustomParam("currentBizAppId", jsonObject.get("bizappid"));
                // 传入当前组织ID
                showParameter.setCustomParam("currentUnitId", getPageCache().get("currentUnitId"));
                // 2.打开扩展后的查询实体
                this.getView().getParentView().showForm(showParameter);
                this.getView().sendFormAction(this.getView().getParentView());
                this.getView().close();

            } else {
                // On failure the dialog's message is shown and this designer stays open.
                this.getView().showErrorNotification((String) dataMap.get("message"));
            }
        }

    }

    private DynamicObject genReleaseInfoDynamicObject(String queryEntityName){
        // Reuses the stored release info for the name, or creates a new record with the name and
        // creation time; callers set the modification time and save.
        DynamicObject dyReleaseInfo = EntityReleaseInfoService.getEntityReleaseInfoByName(queryEntityName);
        if(dyReleaseInfo == null){
            dyReleaseInfo = EntityReleaseInfoService.generateEmptyDynamicObject();
            dyReleaseInfo.set(FIELD_QUERYENTITYNAME, queryEntityName);
            dyReleaseInfo.set("createtime", new java.util.Date());
        }
        return dyReleaseInfo;
    }

    private void saveQuerySchema(String dataSourceType, String queryEntityNumber){
        // An unknown data source type saves nothing.
        if(dataSourceType.equals(EnumQueryEntityDatasourceType.ALGO.getType())){
            algoSave(queryEntityNumber);
        }else if(dataSourceType.equals(EnumQueryEntityDatasourceType.KSQL.getType())){
            ksqlSave(queryEntityNumber);
        }else if(dataSourceType.equals(EnumQueryEntityDatasourceType.ES.getType())){
            esSave(queryEntityNumber);
        }
    }

    private void algoSave(String queryEntityName){
        DynamicObject dyReleaseInfo = genReleaseInfoDynamicObject(queryEntityName);
        // ALGO and ES records clear the KSQL query type; the union flag keeps its stored value.
        dyReleaseInfo.set("modifytime", new java.util.Date());
        dyReleaseInfo.set(FIELD_DATASOURCE_TYPE, EnumQueryEntityDatasourceType.ALGO.getType());
        dyReleaseInfo.set(FIELD_KSQL_QUERYTYPE, null);
        dyReleaseInfo.set(FIELD_BIZAPPLYTYPE, getModel().getValue(FIELD_BIZAPPLYTYPE));
        EntityReleaseInfoService.saveOne(dyReleaseInfo);
    }

    private void ksqlSave(String queryEntityName){
        DynamicObject dyReleaseInfo = genReleaseInfoDynamicObject(queryEntityName);
        dyReleaseInfo.set("modifytime", new java.util.Date());
        // KSQL is the one mode that stores the chosen query type and the union flag.
        dyReleaseInfo.set(FIELD_KSQL_QUERYTYPE, getModel().getValue(RADIO_GROUP_QUERY_TYPE));
        dyReleaseInfo.set(FIELD_KSQL_USEUNION, getModel().getValue(CHECKBOX_UNION));
        dyReleaseInfo.set(FIELD_DATASOURCE_TYPE, EnumQueryEntityDatasourceType.KSQL.getType());
        dyReleaseInfo.set(FIELD_BIZAPPLYTYPE, getModel().getValue(FIELD_BIZAPPLYTYPE));
        EntityReleaseInfoService.saveOne(dyReleaseInfo);
    }

    private void esSave(String queryEntityName){
        DynamicObject dyReleaseInfo = genReleaseInfoDynamicObject(queryEntityName);
        dyReleaseInfo.set("modifytime", new java.util.Date());
        // Same fields as algoSave, with the ES type.
        dyReleaseInfo.set(FIELD_DATASOURCE_TYPE, EnumQueryEntityDatasourceType.ES.getType());
        dyReleaseInfo.set(FIELD_KSQL_QUERYTYPE, null);
        dyReleaseInfo.set(FIELD_BIZAPPLYTYPE, getModel().getValue(FIELD_BIZAPPLYTYPE));
        EntityReleaseInfoService.saveOne(dyReleaseInfo);
    }

    /**
     * 初始化实体关联信息分录，给分录赋值主、子实体别名
     */
    private void initQueryrelationEnrtry() {
        // Existing rows are removed first, so each call rebuilds the entry; the conditions cached
        // in the page cache are not touched here.
        this.getModel().deleteEntryData("queryrelationenrtry");

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObjectCollection queryentityentry = this.getModel().getEntryEntity("queryentityentry");
        final String mainEntityAlias = (String) this.getModel().getValue("mainentityalias");
        // One row per imported entity, each pairing the main entity alias as parent with that
        // entity's alias as child.
        for (DynamicObject item : queryentityentry) {
            String entityAlias = item.getString("entityalias");
            TableValueSetter vs = new TableValueSetter(new String[0]);
            vs.addField("parententityalias", new Object[]{mainEntityAlias});
            vs.addField("childentityalias", new Object[]{entityAlias});
            model.batchCreateNewEntryRow("queryrelationenrtry", vs);
        }
        // The entry is made read-only and its toolbar hidden, so relation rows are not edited by
        // hand on this form.
        this.getView().setEnable(Boolean.FALSE, new String[]{"queryrelationenrtry"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"advcontoolbarrelation"});
    }

    /**
     * Serializable holder for one cached relation condition: the row id, parent field, condition
     * type and child field, as read from a condition entry row by putRelInCacheData.
     */
    class QueryCondition implements Serializable {

        private static final long serialVersionUID = -4598536842661975247L;

        private String id = null;
        private String parentField = null;
        private String conditionField = null;
        private String childField = null;

        public String getId() {
            return id;
        }
        public void setId(String id) {
            this.id = id;
        }
        public String getParentField() {
            return parentField;
        }
        public void setParentField(String parentField) {
            this.parentField = parentField;
        }
        public String getConditionField() {
            return conditionField;
        }
        public void setConditionField(String conditionField) {
            this.conditionField = conditionField;
        }
        public String getChildField() {
            return childField;
        }
        public void setChildField(String childField) {
            this.childField = childField;
        }

        public QueryCondition(String id, String parentField, String conditionField, String childField) {
            this.id = id;
            this.parentField = parentField;
            this.conditionField = conditionField;
            this.childField = childField;
        }
    }
}
