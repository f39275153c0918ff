/*
 * Backs a detail form that shows a multi-entity query's setup and lets the user choose and save
 * the data source its queries use: ALGO, KSQL or ES. On creation it loads the query entity named
 * by the form's "number" custom parameter. It fills the header fields and the entries for joined
 * entities, join relations and select fields, then presets the data-source controls from the
 * stored release info and ES config. Clicking a relation row rebuilds the condition entry with
 * readable property names, resolving aliases through the joined-entity entry and the main-entity
 * fields. Saving runs from the saveconfig operation through a confirm dialog and its callback to a
 * per-type save that writes the release info record.
 */
package kd.hr.hrcs.formplugin.web.multientity;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QSConditionRow;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.bos.entity.mulentities.expr.QSIdentifierExpr;
import kd.bos.entity.mulentities.expr.QSPropExpr;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.EntityEsConfigService;
import kd.hr.hbp.common.enums.query.EnumQueryEntityDatasourceType;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.service.multientity.EntityReleaseInfoService;
import kd.hr.hrcs.bussiness.service.multientity.EsStrageBaseHelper;
import kd.hr.hrcs.bussiness.service.multientity.IEsQueryEntityReleaseService;
import kd.hr.hrcs.bussiness.service.multientity.MetaEntityDesignService;
import kd.hr.hrcs.bussiness.service.multientity.impl.EsQueryEntityReleaseService;

/**
 * Listens to cell clicks on the relation grid, which registerListener wires up, so that the
 * condition entry follows the selected relation row.
 */
public class EsQueryEntityInfoDetailPlugin extends HRDynamicFormBasePlugin implements CellClickListener {
	// 操作标识
    private static final String BUTTON_SAVE = "saveconfig";

    // 分录键标识
    private static final String QUERY_ENTITY_ENTRY = "queryentityentry";

    // 分录关系表
    private static final String QUERY_RELATION_ENTRY = "queryrelationenrtry";
    // 子实体
    private static final String CHILD_ENTITY_ALIAS = "childentityalias";

    // 内置ID
    private static final String QUERYSOURCE_JOIN_RELATION_ID = "querysourcejoinrelationid";

    // owner  字段名
    private static final String SELECT_FIELD_ALIAS = "selectfieldalias";

    // 主实体标识
    private static final String MAIN_ENTITY_NAME = "mainentityname";

    // 字段名分录实体标识
    private static final String QUERY_SELECT_FIELDS_ENTRY = "queryselectfieldsentry";
    
    // 实体别名
    private static final String COLUMN_ENTITY_ALIAS = "entityalias";
    // 实体的相对名字
    private static final String MAIN_ENTITY_ALIAS = "mainentityalias";
    /**
     * Column of the select-fields entry holding the display name of the entity a select field
     * belongs to.
     */
    private static final String SELECT_FIELD_ENTITY_NAME = "selectfieldentityname";
    private static final String QUERY_SELECT_FIELDS_ENTRY_ID = "queryselectfieldsentryid";
    private static final String SELECT_FIELD_DISPLAY_NAME = "selectfielddisplayname";

    /**
     * Entry that setDatatoConditionEntry clears and refills with the conditions of the selected
     * join relation.
     */
    private static final String QUERY_RELATION_CONDITION_ENTRY = "queryrelaconditionentry";
    private static final String RELATION_CHILD_ENTITY_PROPDISNAME = "relachilddisplayname";
    private static final String RELATION_CONDITION_TYPE = "relaconditiontype";
    private static final String RELATION_PARENT_ENTITY_PROP = "relaparententityprop";
    private static final String COLUMN_ENTITY_NUMBER = "entitynumber";
    private static final String ENTITY_NAME = "entityname";
    /**
     * Column of the relation entry; setJoinEntity fills it from the relation's getEntityNumber,
     * and setDatatoConditionEntry compares against that same value.
     */
    private static final String PARENT_ENTITY_ALIAS = "parententityalias";
    // 同步ES表
    private static final String ES_MULTI_ENTITY_CONFIG = "hrcs_esmultientity_config";
    // 单选按钮栏
    private static final String RADIO_DATASOURCE_TYPE="radiogroupscheme";
    
    
    /**
     * 
     * 父实体选择触发切换动作
     */
    @Override
    public void cellClick(CellClickEvent evt) {

        // Only the relation grid's clicks lead to a refresh; clicks on any other grid that reaches
        // this listener are ignored.
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String globalEntryKey = entryGrid.getEntryKey();
        if (QUERY_RELATION_ENTRY.equals(globalEntryKey)) {
            setDatatoConditionEntry();
        }
    }

    /**
     * Required by CellClickListener; double clicks take no action here.
     */
    @Override
    public void cellDoubleClick(CellClickEvent evt) {

    }
    
    
    /**
     * 界面初始化设置数据
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        // The "number" custom parameter is the query entity's key and drives every lookup below.
        String number = (String) this.getView().getFormShowParameter().getCustomParam("number");
        String id = MetaEntityDesignService.getEntityIdByEntityName(number);

        this.getModel().setValue("id", id);
        // The order of the calls below matters. setQuerySelectFields reads the joined-entity entry
        // that setJoinEntity fills, to map field aliases to entity names. setEntityReleaseInfo
        // runs last and overwrites resultdatasourcetype, which setMainEntity also writes.
        QueryEntity queryEntity = EsStrageBaseHelper.getQueryEntity(number);
        setMainEntity(queryEntity);
        setJoinEntity(queryEntity);
        setQuerySelectFields(queryEntity);
        setEntityReleaseInfo(number);
    }

    /**
     * 设置主实体
     * @param queryEntity
     */
    private void setMainEntity(QueryEntity queryEntity) {

        // Copies the query's name, key and main entity identity into header fields, which the
        // alias lookups later use as the fallback for the main entity.
        LocaleString queryEntityName = queryEntity.getName();
        String entityName = queryEntity.getEntityName();
        String entityAlias = queryEntity.getEntityAlias();
        this.getModel().setValue("name", queryEntityName);
        this.getModel().setValue("number", queryEntity.getKey());

        this.getModel().setValue(MAIN_ENTITY_NAME, entityName);
        this.getModel().setValue(MAIN_ENTITY_ALIAS, entityAlias);
        // This value is temporary; setEntityReleaseInfo always replaces resultdatasourcetype
        // afterwards in afterCreateNewData.
        getModel().setValue("resultdatasourcetype", entityAlias);
    }

    /**
     * 设置关联实体
     * @param queryEntity
     */
    private void setJoinEntity(QueryEntity queryEntity) {

        // Builds two batches, one row per joined entity and one row per join relation; each row's
        // values must follow the order of the addField calls on its setter.
        List<JoinEntity> joinEntities = queryEntity.getJoinEntitys();
        TableValueSetter vs = new TableValueSetter();
        vs.addField(ENTITY_NAME);
        vs.addField(COLUMN_ENTITY_NUMBER);
        vs.addField(COLUMN_ENTITY_ALIAS);

        TableValueSetter vsRel = new TableValueSetter();
        vsRel.addField(QUERYSOURCE_JOIN_RELATION_ID);
        vsRel.addField(PARENT_ENTITY_ALIAS);
        vsRel.addField(CHILD_ENTITY_ALIAS);
        vsRel.addField("combinationtype");

        for (JoinEntity joinEntity : joinEntities) {

            String joinAlias = joinEntity.getAlias();
            String joinEntityName = joinEntity.getEntityName();
            String joinName = joinEntity.getDisplayName();
            vs.addRow(new Object[] { joinName, joinEntityName, joinAlias});
        }

        List<QuerySourceJoinRelation> querySourceJoinRelaList = queryEntity.getJoinRelations();
        for (QuerySourceJoinRelation querySourceJoinRela : querySourceJoinRelaList) {

            // The parent-alias column gets getEntityNumber and the child-alias column gets
            // getRelEntityNumber, the same pair setDatatoConditionEntry matches on a click.
            vsRel.addRow(new Object[] { querySourceJoinRela.getId(), querySourceJoinRela.getEntityNumber(),
                    querySourceJoinRela.getRelEntityNumber(), querySourceJoinRela.getJoinType() });
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.batchCreateNewEntryRow(QUERY_ENTITY_ENTRY, vs);
        model.batchCreateNewEntryRow(QUERY_RELATION_ENTRY, vsRel);
    }

    /**
     * 设置实体发布信息
     * @param queryEntityName 实体名字
     */
    private void setEntityReleaseInfo(String queryEntityName) {
    	
    	
        // Both lookups use the query entity name; the ES config record is read only when a release
        // record exists.
        DynamicObject dynamicObject= EntityReleaseInfoService.getEntityReleaseInfoByName(queryEntityName);
        DynamicObject dyEsConfig=EntityEsConfigService.getEntityReleaseInfoByName(queryEntityName);
        
        if (dynamicObject != null) {
        	String datasourcetype=(String)dynamicObject.get("datasourcetype");
        	// An empty stored type shows ALGO in the radio group, while resultdatasourcetype below
        	// still receives the raw stored value.
        	if(StringUtils.isEmpty(datasourcetype)) {
        		 this.getModel().setValue(RADIO_DATASOURCE_TYPE, EnumQueryEntityDatasourceType.ALGO.getType());
        	}else  this.getModel().setValue(RADIO_DATASOURCE_TYPE, datasourcetype);
        	
        	
        	// combostatus and esversion are filled only when an ES config exists; esSave and
        	// propertyChanged treat an empty combostatus as "ES not deployed".
        	if(dyEsConfig!=null) {
                this.getModel().setValue("esversion", dyEsConfig.get("version"));
                this.getModel().setValue("combostatus", dyEsConfig.get("status"));	
        	}
            
            Object ksqlquerytype= dynamicObject.get("ksqlquerytype");
            // The query type radio keeps its current value unless a non-empty stored type exists.
            if(ksqlquerytype!=null && StringUtils.isNotEmpty(ksqlquerytype.toString())) {
                this.getModel().setValue("radiogroupquerytype", dynamicObject.get("ksqlquerytype"));
            }
            this.getModel().setValue("checkboxuseunion", dynamicObject.get("ksqluseunion"));
            getModel().setValue("resultdatasourcetype", dynamicObject.get("datasourcetype"));
        }else{
        	// With no release record the radio group is left unchanged and only the result type is
        	// set to ALGO.
        	getModel().setValue("resultdatasourcetype", EnumQueryEntityDatasourceType.ALGO.getType());
        } 
    }

    /**
     * 设置查询字段分录
     * @param queryEntity
     */
    private void setQuerySelectFields(QueryEntity queryEntity) {

        String mainEntityNameLocale = null;
        // If the main entity's metadata cannot be found, the select-fields entry stays empty.
        MainEntityType bt = EntityMetadataCache.getDataEntityType(queryEntity.getEntityName());
        if (bt == null) {
            return;
        }
        // The main entity's label falls back to its entity name when its display name is missing
        // or empty; it becomes the entity-name column for fields that don't belong to a joined
        // entity.
        LocaleString localeString = bt.getDisplayName();
        if (localeString == null) {
            mainEntityNameLocale = queryEntity.getEntityName();
        } else {
            mainEntityNameLocale = localeString.getLocaleValue();
        }

        // 防止显示杂乱数据
        if (StringUtils.isEmpty(mainEntityNameLocale)) {
        	mainEntityNameLocale=queryEntity.getEntityName();
        }

        List<QuerySelectField> selectFields = queryEntity.getSelectFields();
        if (selectFields.size() > 0) {

            TableValueSetter vs = new TableValueSetter();
            vs.addField(SELECT_FIELD_ENTITY_NAME);
            vs.addField(QUERY_SELECT_FIELDS_ENTRY_ID);
            vs.addField(SELECT_FIELD_ALIAS);
            vs.addField(SELECT_FIELD_DISPLAY_NAME);

            int size = selectFields.size();
            for (int i = 0; i < size; i++) {

                QuerySelectField selectField = selectFields.get(i);
                // The entity is derived from the field alias. For example, "b.name" with a joined
                // entity of alias "b" and name "Dept" gives the row entity name "Dept". A plain
                // "name", or a prefix that matches no joined alias, gives the main entity's label.
                String entityAlias = getEntityAliasByFieldName(selectField.getAlias(), mainEntityNameLocale);
                vs.addRow(new Object[] { getEntityNameByAlias(entityAlias, mainEntityNameLocale), selectField.getId(),
                        selectField.getAlias(), selectField.getDisplayName()});
            }
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.batchCreateNewEntryRow(QUERY_SELECT_FIELDS_ENTRY, vs);
        }
    }

    /**
     * 设置不同的数据到条件实体上
     */
    private void setDatatoConditionEntry() {
        // Both aliases come from the current relation row and are "" when no row is selected, in
        // which case no relation matches.
        String currentParentEntityAlias = getCurrentSelectedParentEntityAlias();
        String currentChildEntityAlias = getCurrentSelectedChildEntityAlias();

        // 根据选中的关联配置，找出对应的条件
        String number = (String) this.getView().getFormShowParameter().getCustomParam("number");

        // The query entity is loaded again on each click, not taken from the entries, so the
        // condition rows come straight from the stored definition.
        QueryEntity queryEntity = EsStrageBaseHelper.getQueryEntity(number);
        List<QuerySourceJoinRelation> querySourceJoinRelationList = queryEntity.getJoinRelations();

        for (QuerySourceJoinRelation querySourceJoinRelation : querySourceJoinRelationList) {

            String leftEntityName = querySourceJoinRelation.getEntityNumber();
            String rightEntityName = querySourceJoinRelation.getRelEntityNumber();
            // A relation matches when its entity number and related entity number equal the parent
            // and child columns of the selected row.
            boolean borRight = leftEntityName.equals(currentParentEntityAlias)
                    && rightEntityName.equals(currentChildEntityAlias);
            if (borRight) {
                List<QSConditionRow> qSConditionRowList = querySourceJoinRelation.getCondition();
                TableValueSetter vs = new TableValueSetter();
                vs.addField(RELATION_PARENT_ENTITY_PROP);
                vs.addField(RELATION_CONDITION_TYPE);
                vs.addField(RELATION_CHILD_ENTITY_PROPDISNAME);
                for (QSConditionRow qSConditionRow : qSConditionRowList) {

                    Object objRight = qSConditionRow.getRightItem();
                    Object objLeft = qSConditionRow.getLeftItem();
                    // Condition rows whose left or right item is missing, of another expression
                    // type, or yields an empty name are skipped and leave no row.
                    if (objLeft == null || objRight == null) {
                        continue;
                    }

                    String leftItemName = null;
                    String rightItemName = null;
                    if (objLeft instanceof QSPropExpr) {

                        QSPropExpr leftItem = (QSPropExpr) objLeft;
                        leftItemName = leftItem.toString();
                    } else if (objLeft instanceof QSIdentifierExpr) {

                        QSIdentifierExpr leftItem = (QSIdentifierExpr) objLeft;
                        leftItemName = leftItem.getExpr();
                    } else
                        continue;
                    if (objRight instanceof QSPropExpr) {

                        QSPropExpr rightItem = (QSPropExpr) objRight;
                        rightItemName = rightItem.toString();
                    } else if (objRight instanceof QSIdentifierExpr) {

                        QSIdentifierExpr rightItem = (QSIdentifierExpr) objRight;
                        rightItemName = rightItem.getExpr();
                    } else
                        continue;

                    if (StringUtils.isEmpty(rightItemName) || StringUtils.isEmpty(leftItemName))
                        continue;

                    String compareOp = qSConditionRow.getCompareOp();

                    // The left item is named against the parent entity (flag 2) and the right item
                    // against the child entity (flag 1).
                    String leftPropDisName = assembleRelPropDisplayName(leftItemName, currentParentEntityAlias, 2);
                    String rightPropDisName = assembleRelPropDisplayName(rightItemName, currentChildEntityAlias, 1);
                    vs.addRow(new Object[] { leftPropDisName, compareOp, rightPropDisName });
                }
                AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                // The entry is cleared before refilling, so only the matched relation's conditions
                // remain. If no relation matches, the old rows stay.
                model.deleteEntryData(QUERY_RELATION_CONDITION_ENTRY);
                model.batchCreateNewEntryRow(QUERY_RELATION_CONDITION_ENTRY, vs);
            }
        }

    }

    /**
     * 拼装属性的显示名
     * @param propName 字段名字
     * @param entityAlias 实体别名
     * @param flag 1 是右边实体， 2 是左边实体
     * @return 字段显示名
     */
    private String assembleRelPropDisplayName(String propName, String entityAlias, int flag) {

        // Both the entity number and the entity name are resolved from the entry rows or the
        // main-entity fields; an alias known to neither makes the name null, which aborts with a
        // system error.
        String entityNumber = getEntityNumberByAlias(entityAlias);
        String entityName = getEntityNameByAlias(entityAlias);
        if (entityName == null) {
            throw new KDException(BosErrorCode.systemError);
        }
        String propDisplayName = propName;
        String[] propNames = StringUtils.split(propName, true, new char[] { '.' });

        // A right-side name is rewritten only when it is dotted and its first segment is the
        // child's alias or number; otherwise the raw name is returned unchanged.
        if (flag == 1 &&  propNames.length>1 && (propNames[0].equals(entityAlias) || propNames[0].equals(entityNumber))) {

            // Example: propName "b.name", alias "b", entity name "Dept", and property "name"
            // displayed as "Name". findPorpDisplayName returns "Dept.Name", so the result is
            // "Dept.Name(b.name)".
            String displayName = findPorpDisplayName(entityNumber, entityName, propName);
            propDisplayName = displayName + "(" + propName + ")";
        } else if (flag == 2) {

            String displayName = findPorpDisplayName(entityNumber, entityName, propName);
            // findPorpDisplayName always starts its result with entityName plus a dot; cutting
            // length+1 characters drops that prefix. In the same example the left side becomes
            // "Name(b.name)".
            displayName = displayName.substring(entityName.length() + 1);
            propDisplayName = displayName + "(" + propName + ")";
        }
        return propDisplayName;
    }

    /**
     * 通过实体别名获取实体标识
     * @param entityAlias 实体别名
     * @return 实体标识
     */
    private String getEntityNumberByAlias(String entityAlias) {
        // Searches the joined-entity rows by alias first; if nothing matches and the alias equals
        // the main entity alias, the main entity name field is used; otherwise the result is null.
        String entityNumber = null;
        if (!StringUtils.isEmpty(entityAlias)) {

            DynamicObjectCollection dynColl = this.getModel().getEntryEntity(QUERY_ENTITY_ENTRY);
            for (DynamicObject dynObj : dynColl) {
                String curEntityAlias = dynObj.getString(COLUMN_ENTITY_ALIAS);
                if (entityAlias.equals(curEntityAlias)) {

                    entityNumber = dynObj.getString("entitynumber");
                    break;
                }
            }
        }
        if (entityNumber == null && entityAlias != null) {

            String mainEntityAlias = (String) this.getModel().getValue(MAIN_ENTITY_ALIAS);
            if (mainEntityAlias != null && entityAlias.equals(mainEntityAlias)) {
                entityNumber = (String) this.getModel().getValue(MAIN_ENTITY_NAME);
            }
        }

        return entityNumber;
    }

    /**
     * 通过属性名字以及实体和名字获取属性的显示名
     * @param entityNumber 实体标识
     * @param entityName 实体名字
     * @param propName 属性名字
     * @return 属性显示名
     */
    private String findPorpDisplayName(String entityNumber, String entityName, String propName) {

        String displayName = "";
        // Splits the path on dots to find an optional base-data segment and the final field. Three
        // segments, like "a.dept.name", give base "dept" and field "name". Four segments, like
        // "a.dept.org.name", give base "dept" and field "org.name". Any other count uses only the
        // last segment, with no base.
        String[] propNames = StringUtils.split(propName, true, new char[] { '.' });

        String fieldValue = null;
        String fieldBaseData = "";
        if (propNames.length == 0) {
            fieldValue = propName;
        }else if (propNames.length == 3) {

            fieldBaseData = propNames[propNames.length - 2];
            fieldValue = propNames[propNames.length - 1];
        } else if (propNames.length == 4) {

            fieldBaseData = propNames[propNames.length - 3];
            fieldValue = propNames[propNames.length - 2] + "." + propNames[propNames.length - 1];
        } else {
            fieldValue = propNames[propNames.length - 1];
        }
        // Looks up the entity's metadata by number; the base-data check runs first in each pass.
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        String baseName = "";

        for (IDataEntityProperty dtProp : properties) {

            // A property matching the base segment takes its nested display name from
            // findPropertity and ends the loop. A match on the field name records a display name
            // but keeps scanning, so a later base match can still take over.
            if (dtProp.getName().equals(fieldBaseData)) {

                if (dtProp.getDisplayName() != null) {

                    baseName = dtProp.getDisplayName().toString();
                } else {

                    baseName = dtProp.getAlias();
                }

                displayName = findPropertity(fieldValue, dtProp);
                break;
            } else if (dtProp.getName().equals(fieldValue)) {

                if (dtProp.getDisplayName() != null) {
                    displayName = dtProp.getDisplayName().toString();
                } else {
                    displayName = dtProp.getAlias();
                }
            }
        }
        // The result is built as entity name, then the base label if one was found, then the field
        // label, joined by dots; for example "Dept.Department.Name".
        if (!StringUtils.isEmpty(baseName)) {
            displayName = baseName + "." + displayName;
        }
        displayName = entityName + "." + displayName;
        return displayName;
    }

    /**
     * 根据字段名字以及属性列表对象查找字段的显示名
     * @param fieldValue 字段名字
     * @param dtProp 属性对象
     * @return 属性显示名
     */
    private String findPropertity(String fieldValue, IDataEntityProperty dtProp) {

        String displayName = "";
        MainEntityType bdType2 = null;
        DataEntityPropertyCollection properties = null;
        // Nested properties come from a base-data property's referenced type or an entry
        // property's row type. Any other property type has none, and "" is returned.
        if (dtProp instanceof BasedataProp) {

            BasedataProp bdProp2 = (BasedataProp) dtProp;
            bdType2 = (MainEntityType) bdProp2.getComplexType();
            properties = bdType2.getProperties();
        } else if (dtProp instanceof EntryProp) {

            EntryProp entryProp = (EntryProp) dtProp;
            IDataEntityType entryEntitytype = entryProp.getItemType();
            properties = entryEntitytype.getProperties();
        }

        if (properties == null) {
            return displayName;
        }
        // For a two-part value such as "org.name", a base-data property named "org" is followed
        // one level down. The result is "OrgLabel.NameLabel" when "name" exists there.
        String[] fieldValueArray = fieldValue.split("\\.");
        String baseDataProp = fieldValueArray[0];
        for (IDataEntityProperty baseProp : properties) {

            if (fieldValueArray.length > 1 && baseProp instanceof BasedataProp && baseProp.getName().equals(baseDataProp)) {
                String baseDataPropVal = fieldValueArray[1];
                BasedataProp bdProp2 = (BasedataProp) baseProp;
                bdType2 = (MainEntityType) bdProp2.getComplexType();
                // Reassigning properties here does not change the outer loop, which keeps
                // iterating the collection it started with.
                properties = bdType2.getProperties();
                for (IDataEntityProperty endBaseProp : properties) {

                    if (endBaseProp.getName().equals(baseDataPropVal)) {

                        displayName = bdProp2.getDisplayName() == null ? bdProp2.getAlias() : bdProp2.getDisplayName().toString();
                        String propDisplayName = endBaseProp.getDisplayName() == null ? endBaseProp.getAlias()
                                : endBaseProp.getDisplayName().toString();
                        displayName = displayName + "." + propDisplayName;
                        return displayName;
                    }
                }
            }
            else if (baseProp.getName().equals(fieldValue)) {

                if (baseProp.getDisplayName() != null) {
                    displayName = baseProp.getDisplayName().toString();
                } else {
                    displayName = baseProp.getAlias();
                }
                return displayName;
            }
        }
        return displayName;
    }

    /**
     * 根据实体别名获取实体名字
     * @param entityAlias 实体别名
     * @return 实体名字
     */
    private String getEntityNameByAlias(String entityAlias) {
        // Same lookup as getEntityNumberByAlias but returns the joined entity's display name; an
        // alias matching nothing falls back to the main entity name only when it equals the main
        // entity alias.
        String entityName = null;
        if (!StringUtils.isEmpty(entityAlias)) {

            DynamicObjectCollection dynColl = this.getModel().getEntryEntity(QUERY_ENTITY_ENTRY);
            for (DynamicObject dynObj : dynColl) {

                String curEntityAlias = dynObj.getString(COLUMN_ENTITY_ALIAS);
                if (entityAlias.equals(curEntityAlias)) {

                    entityName = dynObj.getString(ENTITY_NAME);
                    break;
                }
            }
        }
        if (entityName == null) {
        	
            String mainEntityAlias = (String) this.getModel().getValue(MAIN_ENTITY_ALIAS);
            if (entityAlias.equals(mainEntityAlias)) {
                entityName = (String) this.getModel().getValue(MAIN_ENTITY_NAME);
            }

        }
        return entityName;
    }

    /**
     * 
     * 功能描述: 获取选择的分录的子实体名字
     * 
     */
    private String getCurrentSelectedChildEntityAlias() {

        DynamicObject dynObject = getEntryCurrentSelectDynamicObject(QUERY_RELATION_ENTRY);
        if (dynObject != null) {

            return dynObject.getString(CHILD_ENTITY_ALIAS);
        }
        return "";
    }

    /**
     * 功能描述: 获取分录当前选中行对应的数据
     * 
     * @return 选中行数据，无选中行时为null
     */
    private DynamicObject getEntryCurrentSelectDynamicObject(String entryPropNumber) {

        // Returns null when the key is empty, no row is current (index below zero) or the entry
        // has no rows.
        DynamicObject dynObject = null;
        if (!StringUtils.isEmpty(entryPropNumber)) {

            DynamicObjectCollection dynColl = this.getModel().getEntryEntity(entryPropNumber);
            int selectRowIndex = this.getModel().getEntryCurrentRowIndex(entryPropNumber);

            if (selectRowIndex >= 0 && dynColl.size() > 0) {

                dynObject = dynColl.get(selectRowIndex);
            }

        }
        return dynObject;
    }

    /**
     * 
     * 功能描述: 获取当前选择的父实体名字
     * 
     */
    private String getCurrentSelectedParentEntityAlias() {

        DynamicObject dynObject = getEntryCurrentSelectDynamicObject(QUERY_RELATION_ENTRY);
        if (dynObject != null) {

            return dynObject.getString(PARENT_ENTITY_ALIAS);
        }
        return "";
    }

    /**
     * 通过字段名获取实体别名
     * @param fieldName 字段名
     * @param mainEntityNameLocale 主实体显示名
     * @return 实体别名
     */
    private String getEntityAliasByFieldName(String fieldName, String mainEntityNameLocale) {

        // The result starts from the main entity name field. A dotted field name takes its first
        // segment as the alias instead. The alias is reset to the main entity name field when the
        // two-argument lookup returns null for it.
        String[] fieldNames = fieldName.split("\\.");
        String entityAlias = (String) this.getModel().getValue(MAIN_ENTITY_NAME);
        String mainEntityAlias = (String) this.getModel().getValue(MAIN_ENTITY_NAME);
        if (fieldNames.length > 1) {

            entityAlias = fieldNames[0];
        } else {
        	entityAlias=mainEntityAlias;
        }
        if (getEntityNameByAlias(entityAlias, mainEntityNameLocale) == null) {
        	entityAlias=mainEntityAlias;
        }

        return entityAlias;
    }

    /**
     * 
     * 功能描述: 根据实体别名获得实体名字，未找到时返回主实体显示名
     * 
     */
    private String getEntityNameByAlias(String entityAlias, String mainEntityNameLocale) {

        // If no joined entity matches, the main entity's display name is returned, not the alias
        // itself.
        if (!StringUtils.isEmpty(entityAlias)) {

            DynamicObjectCollection dynColl = this.getModel().getEntryEntity(QUERY_ENTITY_ENTRY);
            for (DynamicObject dynObj : dynColl) {

                String curEntityAlias = dynObj.getString(COLUMN_ENTITY_ALIAS);

                if (entityAlias.equals(curEntityAlias)) {
                    return dynObj.getString(ENTITY_NAME);
                }
            }
        }
        return mainEntityNameLocale;
    }

    /**
     * 
     * 功能描述: 注册事件
     * 
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The cell click listener on the relation grid is what makes cellClick, and so the
        // condition refresh, run.
        this.addItemClickListeners(new String[] { "toolbarap", CHILD_ENTITY_ALIAS });
        this.addClickListeners(new String[] { "barcancel" });
        EntryGrid queryrelationenrtry = (EntryGrid) this.getControl("queryrelationenrtry");
        queryrelationenrtry.addCellClickListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        Object obj = afterDoOperationEventArgs.getSource();
        // Only the Donothing operation with the saveconfig key starts the save flow; other
        // operations only get the base handling.
        if (obj instanceof Donothing) {

            Donothing donothing = (Donothing) obj;
            if (BUTTON_SAVE.equals(donothing.getOperateKey())) {

                clickSave();
                return;
            }
        }
    }

    
    /**
     * 功能描述: 获取发布信息实体，不存在时新建，并设置当前的数据源类型
     * 
     * @return 发布信息实体
     */
    private DynamicObject geReleaseInfoDynamicObject() {

        // 设置数据源信息
        String queryEntityName = (String) this.getModel().getValue("number");
        // resultdatasourcetype is written as the record's type here, but each caller then
        // overwrites it with its own type before saving.
        String datasourceType=(String)this.getModel().getValue("resultdatasourcetype");
        DynamicObject dyReleaseInfo = EntityReleaseInfoService.getEntityReleaseInfoByName(queryEntityName);
        if (dyReleaseInfo == null) {

            // A missing release record is created in memory with its name and creation time; it is
            // stored only when the caller calls saveOne.
            dyReleaseInfo = EntityReleaseInfoService.generateEmptyDynamicObject();
            dyReleaseInfo.set("queryentityname", queryEntityName);
            dyReleaseInfo.set("createtime", new Date());
        }
        dyReleaseInfo.set("datasourcetype", datasourceType);
        return dyReleaseInfo;
    }
    
    
    /**
     * 
     * 功能描述: ALGO
     *     
     */
    private void algoSave() {
    	
        // Loads or creates the release record, marks it ALGO with a new modify time and saves it.
        // It then reflects ALGO in resultdatasourcetype and shows a success message.
        DynamicObject dyReleaseInfo=geReleaseInfoDynamicObject();
        Date modifytime=new Date();
        dyReleaseInfo.set("modifytime", modifytime);
        dyReleaseInfo.set("datasourcetype", EnumQueryEntityDatasourceType.ALGO.getType());
        EntityReleaseInfoService.saveOne(dyReleaseInfo);
        getModel().setValue("resultdatasourcetype", EnumQueryEntityDatasourceType.ALGO.getType());
        this.getView().showSuccessNotification(ResManager.loadKDString("保存为ALGO方案成功！", "EsQueryEntityInfoDetailPlugin_1", "hrmp-hbss-formplugin"));
    }
    
    /**
     * 
     * 功能描述: KSQL
     *     
     */
    private void ksqlSave() {
    	
    	
        // Like algoSave, but it also stores the KSQL query type radio value and the union checkbox
        // on the record.
        DynamicObject dyReleaseInfo=geReleaseInfoDynamicObject();
        Date modifytime=new Date();
        String ksqlQueryType=(String)getModel().getValue("radiogroupquerytype");
        dyReleaseInfo.set("ksqlquerytype", ksqlQueryType);
        Boolean useUnion=(Boolean)getModel().getValue("checkboxuseunion");
        dyReleaseInfo.set("ksqluseunion", useUnion);
        dyReleaseInfo.set("datasourcetype", EnumQueryEntityDatasourceType.KSQL.getType());
        dyReleaseInfo.set("modifytime", new Date());
        EntityReleaseInfoService.saveOne(dyReleaseInfo);
        getModel().setValue("resultdatasourcetype", EnumQueryEntityDatasourceType.KSQL.getType());
        this.getView().showSuccessNotification(ResManager.loadKDString("保存为KSQL方案成功！", "EsQueryEntityInfoDetailPlugin_2", "hrmp-hbss-formplugin"));
    }
    
    /**
     * 功能描述: ES
     */
   
    private void esSave() {
    	// An empty combostatus means no ES deployment info was loaded, so the save stops with the
    	// no-version tip.
    	String strStatus=(String)getModel().getValue("combostatus");
		// 正在批量同步时，提示稍后操作
		if(StringUtils.isNotEmpty(strStatus)) {
			// A running full sync, checked with the number and mainentityname custom parameters,
			// blocks the save with a wait tip.
			IEsQueryEntityReleaseService esQueryEntityRelease = EsQueryEntityReleaseService.getInstance();
			String queryEntityName = (String) this.getView().getFormShowParameter().getCustomParam("number");
			String mainEntityName = (String) this.getView().getFormShowParameter().getCustomParam("mainentityname");
			boolean is_fullSync=esQueryEntityRelease.isFullSync(queryEntityName, mainEntityName);
			if(is_fullSync) {
				this.getView().showTipNotification(ResManager.loadKDString("批量同步ES数据中，请耐心等待！", "EsQueryEntityInfoDetailPlugin_3", "hrmp-hbss-formplugin"));
				return;
			}
	    		// 设置数据源信息
		        String queryEntityName1= (String) this.getModel().getValue("number");
		        // resultdatasourcetype is set to ES before the record lookup, whichever branch
		        // follows.
		        getModel().setValue("resultdatasourcetype", EnumQueryEntityDatasourceType.ES.getType());
	 	        DynamicObject dyReleaseInfo = EntityReleaseInfoService.getEntityReleaseInfoByName(queryEntityName1);
	 	        Date modifyDate=new Date();
		        // Unlike the ALGO and KSQL paths, no new record is created here; a missing record
		        // only brings the no-version tip.
		        if (dyReleaseInfo == null) {
		        	showTipEsNoneVersion();
		        }else {
		            dyReleaseInfo.set("modifytime", modifyDate);
		            // 数据源类型：ES
		            dyReleaseInfo.set("datasourcetype", EnumQueryEntityDatasourceType.ES.getType());
		            EntityReleaseInfoService.saveOne(dyReleaseInfo);
		            // Reloads the release and ES config fields from the stored data so that the
		            // form shows what was just saved.
		            setEntityReleaseInfo(queryEntityName1);
		            getModel().setValue("resultdatasourcetype", EnumQueryEntityDatasourceType.ES.getType());
			        this.getView().showSuccessNotification(ResManager.loadKDString("保存为ES方案成功！", "EsQueryEntityInfoDetailPlugin_6", "hrmp-hbss-formplugin"));
		        }	        
		        
		}else {
			showTipEsNoneVersion();
		}

    }
    
    private void clickSave() {
    	
    	// Nothing happens while no data source type is chosen. Otherwise a confirm dialog naming
    	// the type opens, and its callback id "save" is handled in confirmCallBack.
    	String datasourcetype=(String)getModel().getValue(RADIO_DATASOURCE_TYPE);
    	if(StringUtils.isEmpty(datasourcetype)) {
    		return;
    	}
    	ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("save", this);
        this.getView().showConfirm(String.format(ResManager.loadKDString("确定要保存查询方案为[%s]方案吗?", "EsQueryEntityInfoDetailPlugin_7", "hrmp-hbss-formplugin"), datasourcetype),
        		MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
    	
    }
    
    

    private void save() {
    	
    	// Calls the save routine matching the chosen type; a value that is none of ES, KSQL or
    	// ALGO saves nothing.
    	String datasourcetype=(String)getModel().getValue(RADIO_DATASOURCE_TYPE);
        if(datasourcetype.equals(EnumQueryEntityDatasourceType.ES.getType())) {
        	
        	esSave();
        }else if(datasourcetype.equals(EnumQueryEntityDatasourceType.KSQL.getType())) {
        	
        	ksqlSave(); 
        }else if(datasourcetype.equals(EnumQueryEntityDatasourceType.ALGO.getType())) {
        	
        	algoSave();
        }
        
        
    	
    }
    
    @Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// The save runs only after the user confirms the dialog opened by clickSave.
		if ("save".equals(messageBoxClosedEvent.getCallBackId())) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				save();
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		ChangeData[] changeData = e.getChangeSet();
		String controlKey = e.getProperty().getName();
	
		// Choosing ES without an ES status only shows a tip; the radio value is not reverted, and
		// esSave later stops on the same empty status.
		if (RADIO_DATASOURCE_TYPE.equals(controlKey) && changeData != null && changeData.length > 0) {

			for (int i = 0; i < changeData.length; i++) {

				String newValue = (String) changeData[i].getNewValue();
				if (EnumQueryEntityDatasourceType.ES.getType().equals(newValue)) {
					
					String status=(String) this.getModel().getValue("combostatus");
					if(StringUtils.isEmpty(status)) {
						showTipEsNoneVersion();
						return;
					}
	
				}
			}

		}
		
	}
	
	/**
	 * Shared by esSave and propertyChanged to report that no ES deployment info is present.
	 */
	public void showTipEsNoneVersion() {
		this.getView().showTipNotification(ResManager.loadKDString("ES部署信息为空，请先同步ES数据！", "EsQueryEntityInfoDetailPlugin_4", "hrmp-hbss-formplugin"));
	}
    
}
