/*
 * Serves the label-object design pages: it reads a label object's join entities, entity relations
 * and stored query fields into bo lists for the page, and writes edited lists back by matching
 * them against the stored rows. getJoinEntityCommonBoList and the getQueryFieldCommonBoList
 * overloads form the read path that getControlData, getEntityAndFieldData and
 * getLabelObjectDataFilter build on. saveEntityAndField and saveMainLblObjRel share
 * setEntityValueByBo and setRelValueByBo on the write path. Filter conditions are converted from
 * the HR filter control's field ids into rule-engine parameter names of the form p<fieldId>, and
 * buildBrmSceneParamMap describes such parameters for a rule scene. Smaller helpers drive the
 * three-tab wizard, build frequency options and check references to a label object.
 */
package kd.hr.hrcs.bussiness.service.label;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.ext.hr.filter.control.HRFilter;
import kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.ext.hr.ruleengine.utils.RuleUtil;
import kd.bos.ext.hr.ruleengine.utils.RuleValidateUtil;
import kd.bos.form.container.Tab;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.ReportQueryService;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.service.labelandreport.FieldDefineService;
import kd.hr.hbp.business.service.labelandreport.HRFilterUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.labelandreport.DataSourceCloudBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinConditionBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.labelandreport.ComplexObjTransferUtil;
import kd.hr.hrcs.common.model.label.LabelJoinEntityCommonBo;

/**
 * Keeps no state between calls apart from the FieldDefineService below, which every field-tree and
 * data-source lookup in the class goes through.
 */
public class LabelService {
    private static final Log LOGGER = LogFactory.getLog(LabelService.class);
    private final FieldDefineService fieldDefineService = new FieldDefineService();
    /**
     * Ids of the wizard's three tab pages in step order; doStepAction moves between them.
     */
    public static final String TAB_PAGE_AP = "tabpageap";
    public static final String TAB_PAGE_AP1 = "tabpageap1";
    public static final String TAB_PAGE_AP2 = "tabpageap2";

    /**
     * Check duplication.
     *
     * @param lblId  labelId
     * @param lblObjId label object id
     * @return boolean
     */
    public boolean validateDuplicate(Long lblId, Long lblObjId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lblstrategy");
        // Returns true when a hrcs_lblstrategy row already links this label to this label object,
        // so true means a duplicate exists, not that the input is valid.
        return serviceHelper.isExists(
                new QFilter[]{new QFilter("label.id", "=", lblId), new QFilter("labelobject.id", "=", lblObjId)});
    }

    /**
     * 校验其他引用
     *
     */
    public boolean validateRef(Long lblObjId) {
        // Each helper receives only this one id. The result is true only when none of the three
        // lookups returns true.
        boolean lblRelies = LabelObjectServiceHelper.isLblRel(Lists.newArrayList(lblObjId));
        boolean lblStrategies = LabelObjectServiceHelper.getLblStrategy(Lists.newArrayList(lblObjId));
        boolean lblScene = LabelObjectServiceHelper.getLblScene(lblObjId);
        return !lblRelies && !lblStrategies && !lblScene;
    }

    /**
     * 校验基础配置表的引用
     *
     * lblObjId 标签对象ID
     */
    public boolean validateConfigRef(Long lblObjId) {
        DynamicObject lblObjConfig = LabelObjectServiceHelper.getLblObjConfig(lblObjId);
        // True means no basic-configuration row was found for the label object.
        return lblObjConfig == null;
    }

    /**
     * Get FieldId of filterParam
     *
     * @param field field
     * @return FilterParam fieldId
     */
    private String getFilterFieldParamId(DynamicObject field) {
        // Builds the id under which the filter control knows a field. The result stays empty when
        // the field or any of entitynumber, fieldalias or fieldpath is null, so all such fields
        // share the key "" in getDisplayList.
        String result = "";
        if (field != null && field.getString("entitynumber") != null && field.getString("fieldalias") != null && field.getString("fieldpath") != null) {
            // startsWith is a plain prefix test, not a segment test. Example: entity emp, alias
            // name, path name gives emp.emp.name. Alias emp1.dept.name with path emp.dept.name
            // takes the else branch and gives emp1.emp.dept.name.
            if (!field.getString("fieldalias").startsWith(field.getString("entitynumber")) && !field.getString("fieldpath").startsWith(field.getString("entitynumber"))) {
                result = field.getString("entitynumber") + "." + field.getString("entitynumber") + "." + field.getString("fieldalias");
            } else {
                // Only the first dot-separated part of the alias becomes the prefix; an alias
                // without a dot is used whole.
                String[] splits = field.getString("fieldalias").split("\\.");
                result = splits[0] + "." + field.getString("fieldpath");
            }
        }
        return result;
    }

    /**
     * Group the filter params by field type as display list
     *
     * @param paramList  paramterlist
     * @param lblObjId label object id
     * @return display list
     */
    public List<Map<String, String>> getDisplayList(List<Map<String, String>> paramList, Long lblObjId) {
        // Groups come from the label object's fields, not from the params. Every field type gets a
        // group even if no param falls into it, and groups keep the order in which their type
        // first appears among the fields.
        List<Map<String, String>> displayList = new ArrayList<>(10);
        DynamicObject[] fields = LabelObjectServiceHelper.getFields(lblObjId);
        Map<String, String> fieldTypeMap = new HashMap<>(16);
        Map<String, JSONArray> groupMap = new LinkedHashMap<>(16);
        for (DynamicObject field : fields) {
            // When several fields produce the same filter id, the later field overwrites the
            // earlier one, so the last field's type decides the group.
            fieldTypeMap.put(getFilterFieldParamId(field), field.getString("fieldtypeid.name"));
            if (!groupMap.containsKey(field.getString("fieldtypeid.name"))) {
                groupMap.put(field.getString("fieldtypeid.name"), new JSONArray());
            }

        }

        // Only the children JSON arrays of the params are read. A child is kept only if its id
        // maps to a known field; any other child is dropped.
        for (Map<String, String> paramMap : paramList) {
            if (HRStringUtils.isNotEmpty(paramMap.get("children"))) {
                JSONArray jsonArray = JSONArray.parseArray(paramMap.get("children"));
                for (int i = 0; i < jsonArray.size(); i++) {
                    String paramId = jsonArray.getJSONObject(i).getString("id");
                    if (fieldTypeMap.get(paramId) != null && groupMap.get(fieldTypeMap.get(paramId)) != null) {
                        groupMap.get(fieldTypeMap.get(paramId)).add(jsonArray.getJSONObject(i));
                    }
                }
            }
        }
        // Each output item carries text = type name and children = JSON text of that group, which
        // is "[]" for an empty group.
        for (Map.Entry<String, JSONArray> entry : groupMap.entrySet()) {
            Map<String, String> groupItem = new HashMap<>();
            groupItem.put("text", entry.getKey());
            groupItem.put("children", entry.getValue().toJSONString());
            displayList.add(groupItem);
        }
        return displayList;
    }
    /**
     * Builds the payload the designer receives when an entity is dropped: the entity's field tree
     * and the bo itself. isMain is true only for type main, and the fourth argument is passed as
     * null.
     */
    public Map<String, Object> getDragEntityResult(JoinEntityCommonBo entityBO, JoinEntityCommonBo relEntityBO) {
        String entityAlias = entityBO.getEntityAlias();
        String type = entityBO.getType();
        String entityNumber = entityBO.getEntityNumber();
        FieldTreeNode entityFiledBo = fieldDefineService.getEntityFiledBo(entityNumber, entityAlias, "main".equals(type), null);
        // When a related entity is given, the dropped entity gets a relation in place. Its left
        // side is the related entity, its joined side is the dropped one, and its join type is
        // none.
        if (relEntityBO != null) {
            EntityRelationCommonBo entityRelationCommonBo = new EntityRelationCommonBo();
            entityRelationCommonBo.setEntityNumber(relEntityBO.getEntityNumber());
            entityRelationCommonBo.setEntityAlias(relEntityBO.getEntityAlias());
            entityRelationCommonBo.setJoinEntityNumber(entityNumber);
            entityRelationCommonBo.setJoinEntityAlias(entityAlias);
            entityRelationCommonBo.setJoinType("none");
            entityBO.setEntityRelation(entityRelationCommonBo);
        }
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(16);
        resultMap.put("fieldTreeNode", entityFiledBo);
        resultMap.put("entityNode", entityBO);
        resultMap.put("method", "addEntity");
        return resultMap;
    }
    /**
     * Builds the initial state of the design page. With no join entities, which includes a null or
     * 0 id, the field tree, selection and field bos are empty lists and mainBo is absent. The
     * data-source tree and entity list are loaded in every case.
     */
    public Map<String, Object> getControlData(Long lblObjId) {
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
        List<JoinEntityCommonBo> joinEntityCommonBoList = getJoinEntityCommonBoList(lblObjId);
        List<QueryFieldCommonBo> queryFieldCommonBoList;
        List<FieldTreeNode> fieldTreeNodeList;
        List<String> selectedFieldKeys;
        if (!joinEntityCommonBoList.isEmpty()) {
            // Only the first entity of type main is exposed as mainBo.
            Optional<JoinEntityCommonBo> first = joinEntityCommonBoList.stream().filter(je -> "main".equals(je.getType())).findFirst();
            first.ifPresent(joinEntityCommonBo -> map.put("mainBo", joinEntityCommonBo));
            queryFieldCommonBoList = getAllQueryFieldCommonBoList(lblObjId);
            // Collectors.toMap throws IllegalStateException if two stored fields share an alias.
            // The map holds the same bo objects as the list, so the control types set by
            // handleFieldTreeNode also appear in the returned queryFieldCommonBoList.
            Map<String, QueryFieldCommonBo> queryFieldCommonBoMap = queryFieldCommonBoList.stream().collect(
                    Collectors.toMap(QueryFieldCommonBo::getFieldAlias, queryFieldCommonBo -> queryFieldCommonBo));
            // The aliases LblStrategyServiceHelper returns for this label object are passed into
            // the tree build together with the stored fields.
            Set<String> refByReportFieldAliasList = LblStrategyServiceHelper.getLabelRefParam(lblObjId);
            fieldTreeNodeList =
                    fieldDefineService.getEntityAllFields(joinEntityCommonBoList, queryFieldCommonBoList, refByReportFieldAliasList);
            selectedFieldKeys = Lists.newArrayListWithExpectedSize(fieldTreeNodeList.size());
            // Fills selectedFieldKeys in depth-first order and copies each tree node's control
            // type onto the stored field bo with the same alias.
            handleFieldTreeNode(selectedFieldKeys, fieldTreeNodeList, queryFieldCommonBoMap);
        } else {
            fieldTreeNodeList = Collections.emptyList();
            selectedFieldKeys = Collections.emptyList();
            queryFieldCommonBoList = Collections.emptyList();
        }
        List<DataSourceCloudBo> dataSourceTree = fieldDefineService.getDataSourceTree();
        map.put("entityNodes", joinEntityCommonBoList);
        map.put("clouds", dataSourceTree);
        map.put("entities", fieldDefineService.getAllEntities(dataSourceTree));
        map.put("fieldTreeNode", fieldTreeNodeList);
        map.put("selectedFieldKeys", selectedFieldKeys);
        map.put("method", "init");
        map.put("isReport", false);
        map.put("queryFieldCommonBoList", queryFieldCommonBoList);
        return map;

    }
    /**
     * Reduced form of getControlData: only the entities and their full field tree, built with null
     * in place of stored-field information.
     */
    public Map<String, Object> getEntityAndFieldData(Long lblObjId) {
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
        List<JoinEntityCommonBo> joinEntityCommonBoList = getJoinEntityCommonBoList(lblObjId);
        List<FieldTreeNode> fieldTreeNodeList;
        if (!joinEntityCommonBoList.isEmpty()) {
            fieldTreeNodeList = fieldDefineService.getEntityAllFields(joinEntityCommonBoList, null);
        } else {
            fieldTreeNodeList = Collections.emptyList();
        }
        map.put("entityNodes", joinEntityCommonBoList);
        map.put("fieldTreeNode", fieldTreeNodeList);
        return map;

    }
    /**
     * Push the filter params and the condition value to the filter control
     *
     * @param paramList filter params
     * @param hrFilter  filter control
     * @param condition condition
     */
    public void fillFilterParam(List<Map<String, String>> paramList, HRFilter hrFilter, String condition) {
        // onlyUpdateWeb is sent as the string "true". The raw condition passes through
        // RuleUtil.getNewestConditionValue before it reaches the control.
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(4);
        data.put("param", paramList);
        data.put("value", RuleUtil.getNewestConditionValue(condition));
        data.put("onlyUpdateWeb", "true");
        hrFilter.updateControlData(data);
    }

    /**
     * Step Action
     *
     * @param tab  tab
     * @param isForward forward
     * @return the activated tab
     */
    public static String doStepAction(Tab tab, boolean isForward) {
        // Forward: tabpageap goes to tabpageap1 and any other tab to tabpageap2, so the last tab
        // stays put. Backward: tabpageap2 goes to tabpageap1 and any other tab to tabpageap, so
        // the first tab stays put. Example: current tabpageap1 with isForward false activates and
        // returns tabpageap.
        String currentTab = tab.getCurrentTab();
        String nextTab;
        if (isForward) {
            if (TAB_PAGE_AP.equals(currentTab)) {
                nextTab = TAB_PAGE_AP1;
            } else {
                nextTab = TAB_PAGE_AP2;
            }
        } else {
            if (TAB_PAGE_AP2.equals(currentTab)) {
                nextTab = TAB_PAGE_AP1;
            } else {
                nextTab = TAB_PAGE_AP;
            }
        }
        tab.activeTab(nextTab);
        return nextTab;
    }

    /**
     * 根据字段路径获取字段属性，基础资料的id/number/name返回基础资料属性本身
     */
    public static DynamicProperty getFieldDynamicProperty(String entityNumber, String fieldPath) {
        // Resolves a dotted path one segment per call and recurses on the rest. A path without a
        // dot is looked up directly on the current entity, which ends the recursion.
        int index = fieldPath.indexOf(".");
        if (index == -1) {
            return LabelObjectServiceHelper.getProperty(entityNumber, fieldPath);
        }
        int entityNumIndex = fieldPath.indexOf(entityNumber);
        if (entityNumIndex != -1) {
            fieldPath = fieldPath.substring(entityNumIndex + 1);
        }
        // The first segment is looked up on the current entity. If it is a basedata property, the
        // walk continues on that property's base entity.
        int index2 = fieldPath.indexOf(".");
        if (index2 != -1) {
            DynamicProperty fieldDynamicProperty = LabelObjectServiceHelper.getProperty(entityNumber, fieldPath.substring(0, index2));
            fieldPath = fieldPath.substring(index2 + 1);
            if (fieldDynamicProperty instanceof BasedataProp) {
                entityNumber = ((BasedataProp) fieldDynamicProperty).getBaseEntityId();
                int index3 = fieldPath.indexOf(".");
                // Stops at the basedata property itself when only id, number or name is left.
                // Example: entity emp, path dept.name with dept a basedata field returns the dept
                // property. Path dept.org.name instead recurses with org.name on dept's base
                // entity.
                if (index3 == -1 && ("id".equals(fieldPath) || "number".equals(fieldPath) || "name".equals(fieldPath))) {
                    return fieldDynamicProperty;
                }
            }
        }
        // A non-basedata first segment recurses with the same entity and the shortened path. Each
        // call drops at least one character, so the path ends in the dot-free lookup.
        return getFieldDynamicProperty(entityNumber, fieldPath);
    }

    /**
     * Converts string ids to the entity's primary-key type. They become Long when the key type is
     * long or java.lang.Long and stay strings otherwise. Long.parseLong throws
     * NumberFormatException on any non-numeric id.
     */
    public List<Object> getBaseDataIds(String[] ids, String entityNumber) {
        List<Object> idList = Lists.newArrayListWithExpectedSize(10);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        String name = dataEntityType.getPrimaryKey().getPropertyType().getName();
        if ("java.lang.Long".equals(name) || "long".equals(name)) {
            for (String baseDataId : ids) {
                idList.add(Long.parseLong(baseDataId));
            }
        } else {
            idList.addAll(Arrays.asList(ids));
        }
        return idList;
    }

    /**
     * Synchronises a label object's stored join entities, relations and fields with the edited bo
     * lists. Stored rows are matched by id (entities, relations) or by alias (fields). Stored rows
     * left unmatched are deleted at the end, and bos without an id become new rows.
     */
    public void saveEntityAndField(Long lblObjId, List<LabelJoinEntityCommonBo> joinEntityCommonBoList,
                                   List<QueryFieldCommonBo> queryFieldCommonBoList) {
        HRBaseServiceHelper joinEntityHelper = new HRBaseServiceHelper("hrcs_lbljoinentity");
        HRBaseServiceHelper relationHelper = new HRBaseServiceHelper("hrcs_lblentityrelation");
        // Ids of entities that already exist in the edited list; stored entities missing from it
        // are queued for deletion.
        List<Long> entityIdList = joinEntityCommonBoList.stream().filter(joinEntityCommonBo -> !HRStringUtils.isEmpty(joinEntityCommonBo.getId())).map(joinEntityCommonBo -> Long.parseLong(joinEntityCommonBo.getId())).collect(Collectors.toList());
        DynamicObject[] entityData = LabelObjectServiceHelper.getJoinEntities(lblObjId);
        // Collectors.toMap throws IllegalStateException on duplicate keys. Stored entity ids, and
        // below the stored field aliases and relation ids, must therefore be unique within the
        // label object.
        Map<Long, DynamicObject> entityDataMap = Arrays.stream(entityData).collect(Collectors.toMap(data -> data.getLong("id"), data -> data));
        List<Long> deleteEntityIdList = Lists.newArrayListWithExpectedSize(entityDataMap.size());
        entityDataMap.forEach((key, value) -> {
            if (!entityIdList.contains(key)) {
                deleteEntityIdList.add(key);
            }
        });
        // Fields are matched by alias, not id. A stored field whose alias is absent from the
        // incoming list is deleted; one whose alias is present is updated in place and keeps its
        // id.
        List<String> fieldAliasList = queryFieldCommonBoList.stream().map(QueryFieldCommonBo::getFieldAlias).collect(Collectors.toList());
        DynamicObject[] fieldData = LabelObjectServiceHelper.getAllFields(lblObjId);
        Map<String, DynamicObject> fieldDataMap = Arrays.stream(fieldData).collect(Collectors.toMap(data -> data.getString("fieldalias"), data -> data));
        List<Long> deleteFieldIdList = Lists.newArrayListWithExpectedSize(entityDataMap.size());
        fieldDataMap.forEach((key, value) -> {
            if (!fieldAliasList.contains(key)) {
                deleteFieldIdList.add(value.getLong("id"));
            }
        });
        DynamicObject[] relData = LabelObjectServiceHelper.getEntityRelation(lblObjId);
        Map<Long, DynamicObject> relDataMap = Arrays.stream(relData).collect(Collectors.toMap(data -> data.getLong("id"), data -> data));
        DynamicObjectCollection updateJoinDynCol = new DynamicObjectCollection();
        DynamicObjectCollection updateRelationDynCol = new DynamicObjectCollection();
        List<DynamicObject> filedList = Lists.newArrayListWithExpectedSize(queryFieldCommonBoList.size());
        List<Long> updateIdList = Lists.newArrayListWithExpectedSize(relDataMap.size());
        Map<String, Long> entityIdMap = Maps.newHashMapWithExpectedSize(joinEntityCommonBoList.size());
        // Counts the new entities so that all their ids can be fetched from ORM in one genLongIds
        // call. The counter is then reset and reused as the index into that array.
        int emptyCount = 0;
        for (LabelJoinEntityCommonBo entityCommonBo : joinEntityCommonBoList) {
            if (HRStringUtils.isEmpty(entityCommonBo.getId())) {
                emptyCount++;
            }
        }
        DynamicObjectCollection joinDynCol = new DynamicObjectCollection();
        DynamicObjectCollection relationDynCol = new DynamicObjectCollection();
        long[] ids = ORM.create().genLongIds("hrcs_lbljoinentity", emptyCount);
        emptyCount = 0;
        for (LabelJoinEntityCommonBo entityCommonBo : joinEntityCommonBoList) {
            // A bo with an id is matched to its stored row and queued for update. A bo with an
            // empty id gets a fresh row with the next pre-generated id. Setting the id before
            // saving lets relations point at new entities in the same pass.
            DynamicObject joinDyn = HRStringUtils.isEmpty(entityCommonBo.getId()) ? null : entityDataMap.get(Long.parseLong(entityCommonBo.getId()));
            long id;
            if (joinDyn == null) {
                joinDyn = joinEntityHelper.generateEmptyDynamicObject();
                id = ids[emptyCount];
                joinDyn.set("id", id);
                joinDynCol.add(joinDyn);
                emptyCount++;
            } else {
                id = joinDyn.getLong("id");
                updateJoinDynCol.add(joinDyn);
            }
            // entityIdMap is filled as the loop runs, so a relation can resolve only the aliases
            // of entities earlier in the list or of the current one; any other alias resolves to
            // null. The two entities a relation names must therefore come no later than the entity
            // that carries it.
            entityIdMap.put(entityCommonBo.getEntityAlias(), id);
            setEntityValueByBo(lblObjId, joinDyn, entityCommonBo);
            EntityRelationCommonBo entityRelation = entityCommonBo.getEntityRelation();
            if (entityRelation != null) {
                String relIdStr = entityRelation.getId();
                DynamicObject relDyn;
                // A relation with an id reuses its stored row and records the id, so the
                // stale-relation cleanup keeps it. A relation without an id becomes a new row.
                if (!HRStringUtils.isEmpty(relIdStr)) {
                    long relId = Long.parseLong(relIdStr);
                    relDyn = relDataMap.get(relId);
                    updateRelationDynCol.add(relDyn);
                    updateIdList.add(relId);
                } else {
                    relDyn = relationHelper.generateEmptyDynamicObject();
                    relationDynCol.add(relDyn);
                }
                Long entityId = entityIdMap.get(entityRelation.getEntityAlias());
                Long joinEntityId = entityIdMap.get(entityRelation.getJoinEntityAlias());
                setRelValueByBo(relDyn, lblObjId, entityId, joinEntityId, entityRelation);
            }
        }
        HRBaseServiceHelper fieldHelper = new HRBaseServiceHelper("hrcs_lblobjectfield");
        queryFieldCommonBoList.forEach(queryFieldCommonBo -> {
            // Fields with an empty alias are skipped and never saved.
            if (!HRStringUtils.isEmpty(queryFieldCommonBo.getFieldAlias())) {
                DynamicObject field = fieldDataMap.get(queryFieldCommonBo.getFieldAlias());
                if (field == null) {
                    field = fieldHelper.generateEmptyDynamicObject();
                }
                field.set("entitynumber", queryFieldCommonBo.getEntityNumber());
                field.set("fieldname", queryFieldCommonBo.getFieldName());
                field.set("valuetype", queryFieldCommonBo.getValueType());
                field.set("fieldalias", queryFieldCommonBo.getFieldAlias());
                field.set("fieldpath", queryFieldCommonBo.getFieldPath());
                field.set("complextype", queryFieldCommonBo.getComplexType());
                field.set("controltype", queryFieldCommonBo.getControlType());
                // selectedfield defaults to true when the bo leaves it null.
                field.set("selectedfield", null == queryFieldCommonBo.getSelectedField() || queryFieldCommonBo.getSelectedField());
                field.set("labelobjectid", lblObjId);
                filedList.add(field);
            }
        });
        // Saves run in this order: new entities, new relations, fields, then updated entities and
        // relations. Deletions follow, in the order relations, entities, fields.
        joinEntityHelper.save(joinDynCol);
        relationHelper.save(relationDynCol);
        ObjectFieldServiceHelper.saveBatchFields(filedList);
        joinEntityHelper.save(updateJoinDynCol);
        relationHelper.save(updateRelationDynCol);
        // keySet is a view of relDataMap, so removeAll also removes the kept ids from the map. The
        // ids left are stored relations that no bo refers to any more, and these are deleted.
        Set<Long> oldRelIdSet = relDataMap.keySet();
        oldRelIdSet.removeAll(updateIdList);
        relationHelper.delete(oldRelIdSet.toArray());
        joinEntityHelper.delete(deleteEntityIdList.toArray());
        fieldHelper.delete(deleteFieldIdList.toArray());
    }

    /**
     * Makes sure the label object has a join entity for the given bo and a relation linking it to
     * the main entity. The join entity is found by alias. The main entity is the stored row of
     * type main (the last one if several exist) and is null when there is none.
     */
    public void saveMainLblObjRel(Long lblObjId, LabelJoinEntityCommonBo entityCommonBo, EntityRelationCommonBo relationCommonBo) {
        HRBaseServiceHelper joinEntityHelper = new HRBaseServiceHelper("hrcs_lbljoinentity");
        HRBaseServiceHelper relationHelper = new HRBaseServiceHelper("hrcs_lblentityrelation");
        DynamicObject[] entityData = LabelObjectServiceHelper.getJoinEntities(lblObjId);
        DynamicObject[] relData = LabelObjectServiceHelper.getEntityRelation(lblObjId);
        DynamicObject mainLblObjEntity = null;
        Long mainEntityId = null;
        for (DynamicObject entityDatum : entityData) {
            if (Objects.equals(entityCommonBo.getEntityAlias(), entityDatum.getString("entityalias"))) {
                mainLblObjEntity = entityDatum;
            }
            if ("main".equals(entityDatum.getString("type"))) {
                mainEntityId = entityDatum.getLong("id");
            }
        }
        long entityId;
        // Only a new entity is filled from the bo, given a generated id and saved at once. An
        // existing entity keeps its stored values.
        if (mainLblObjEntity == null) {
            mainLblObjEntity = joinEntityHelper.generateEmptyDynamicObject();
            entityId = ORM.create().genLongId("hrcs_lbljoinentity");
            mainLblObjEntity.set("id", entityId);
            setEntityValueByBo(lblObjId, mainLblObjEntity, entityCommonBo);
            joinEntityHelper.saveOne(mainLblObjEntity);
        } else {
            entityId = mainLblObjEntity.getLong("id");
        }
        DynamicObject mainLblObjRel = null;
        // Reuses the first stored relation whose entityid, read as a string, equals the bo's
        // entity id. Otherwise a new relation row is created.
        for (DynamicObject relDatum : relData) {
            if (Objects.equals(relationCommonBo.getEntityId(), relDatum.getString("entityid"))) {
                mainLblObjRel = relDatum;
                break;
            }
        }

        if (mainLblObjRel == null) {
            mainLblObjRel = relationHelper.generateEmptyDynamicObject();
        }
        // The relation's entity side is this join entity and its joined side is the main entity,
        // whatever ids relationCommonBo holds. Its join conditions are rebuilt from
        // relationCommonBo.
        setRelValueByBo(mainLblObjRel, lblObjId, entityId, mainEntityId, relationCommonBo);
        relationHelper.saveOne(mainLblObjRel);
    }
    /**
     * Describes a field as an input parameter of a rule scene. Label parameters are numbered
     * pl<id>. Other fields get p<id> and a 1 appended to the name, e.g. id 1001 named Age gives
     * p1001 and Age1. The p<id> form matches the names convertToRuleCondition writes into
     * conditions.
     */
    public Map<String, Object> buildBrmSceneParamMap(DynamicObject field, boolean isLabel) {
        long id = field.getLong("id");
        String name = field.getString("fieldname");
        String idStr;
        if (isLabel) {
            idStr = "pl" + id;
        } else {
            idStr = "p" + id;
            name = name + "1";
        }
        Map<String, Object> inputParamMap = Maps.newHashMapWithExpectedSize(16);
        inputParamMap.put("inputnumber", idStr);
        // The extra keys depend on the converted type: a date format for dates, the base entity
        // number for basedata, and the serialized name/value combo list for enums.
        String type = ConvertFieldService.convertType(field, isLabel);
        if (ParamTypeEnum.DATE.getValue().equals(type)) {
            inputParamMap.put("inputdateformat", "yyyy-MM-dd");
        } else if (ParamTypeEnum.BASEDATA.getValue().equals(type)) {
            // The cast assumes the path resolves to a basedata property. For paths ending in id,
            // number or name, getFieldDynamicProperty returns the basedata property itself.
            DynamicProperty fieldDynamicProperty = getFieldDynamicProperty(field.getString("entitynumber"), field.getString("fieldpath"));
            inputParamMap.put("inputobject", ((BasedataProp) fieldDynamicProperty).getBaseEntityId());
        } else if (ParamTypeEnum.ENUM.getValue().equals(type)) {
            ComboProp property = (ComboProp) getFieldDynamicProperty(field.getString("entitynumber"), field.getString("fieldpath"));
            List<ValueMapItem> comboItems = property.getComboItems();
            List<Map<String, Object>> comboList = Lists.newArrayListWithExpectedSize(comboItems.size());
            for (ValueMapItem comboItem : comboItems) {
                Map<String, Object> comboMap = Maps.newHashMapWithExpectedSize(16);
                comboMap.put("name", comboItem.getName());
                comboMap.put("value", comboItem.getValue());
                comboList.add(comboMap);
            }
            inputParamMap.put("inputcombo", SerializationUtils.toJsonString(comboList));
            // Multi-select combos are additionally flagged with inputmultiple 1.
            if (property instanceof MulComboProp) {
                inputParamMap.put("inputmultiple", "1");
            }
            // For enums the stored parameter type is the literal enum.
            type = "enum";
        }
        inputParamMap.put("inputparamstype", type);
        inputParamMap.put("inputname", name);
        inputParamMap.put("modifystatus", "new");
        return inputParamMap;
    }

    /**
     * Converts a stored join-entity row into a bo. The id becomes a string, and the display name
     * is the entity's metadata display name in the current locale plus the alias suffix.
     */
    public JoinEntityCommonBo buildEntityBo(DynamicObject joinEntity) {
        String entityIdStr = String.valueOf(joinEntity.getLong("id"));
        String entityNumber = joinEntity.getString("entitynumber");
        String entityAlias = joinEntity.getString("entityalias");
        String type = joinEntity.getString("type");
        LabelJoinEntityCommonBo joinEntityCommonBo = new LabelJoinEntityCommonBo();
        joinEntityCommonBo.setId(entityIdStr);
        joinEntityCommonBo.setEntityNumber(entityNumber);
        joinEntityCommonBo.setEntityAlias(entityAlias);
        joinEntityCommonBo.setIndex(joinEntity.getInt("index"));
        joinEntityCommonBo.setType(type);
        // 别名中"δ"之后的部分作为显示名称后缀
        String suffix = "";
        // Example: alias empδ2 gives suffix 2, so the display name is the entity name followed by
        // 2. An alias without δ adds nothing, and only the text after the first δ counts.
        if (entityAlias.contains("\u03b4")) {
            suffix = entityAlias.substring(entityAlias.indexOf("\u03b4") + 1);
        }
        String entityDisplayName = MetadataServiceHelper.getDataEntityType(entityNumber).getDisplayName().getLocaleValue();
        joinEntityCommonBo.setDisplayName(entityDisplayName + suffix);
        joinEntityCommonBo.setMainBo(joinEntity.getBoolean("ismainbo"));
        return joinEntityCommonBo;
    }

    /**
     * Rewrites HR filter conditions into rule-engine form. Each map value must be a JSON object
     * with a conditionList whose entries carry a param in the filter control's form, and that
     * param is replaced by p<fieldId>. The rewritten JSON is returned under condition and the ids
     * of all matched fields under conditionField.
     */
    public Map<String, Object> convertToRuleCondition(Map<String, String> hrFilterConditionMap, DynamicObject[] fields) {
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(hrFilterConditionMap.size());
        Map<String, String> convertedConditionMap = Maps.newHashMapWithExpectedSize(hrFilterConditionMap.size());
        Set<Long> selectedFieldSet = Sets.newHashSetWithExpectedSize(hrFilterConditionMap.size());
        hrFilterConditionMap.forEach((key, value) -> {
            Map<String, Object> conditionMap = (Map<String, Object>) SerializationUtils.fromJsonString(value, Map.class);
            List<Map<String, Object>> conditionList = (List<Map<String, Object>>) conditionMap.get("conditionList");
            conditionList.forEach(paramMap -> {
                String param = (String) paramMap.get("param");
                String id = "";
                for (DynamicObject field : fields) {
                    String fieldPath = field.getString("fieldpath");
                    String entityNumber = field.getString("entitynumber");
                    String fieldAlias = field.getString("fieldalias");
                    String complexType = field.getString("complextype");
                    String compareParam;
                    // Rebuilds the filter id from the field. A path starting with the entity
                    // number gives first alias segment + path; any other path gives
                    // entity.entity.path, e.g. entity emp, path name gives emp.emp.name.
                    if (fieldPath.startsWith(entityNumber)) {
                        compareParam = fieldAlias.split("\\.")[0] + "." + fieldPath;
                    } else {
                        compareParam = entityNumber + "." + entityNumber + "." + fieldPath;
                    }
                    if (Objects.equals(param, compareParam)) {
                        // Basedata fields picked by number or name are matched by id instead.
                        // Example: field 1001 with path dept.name whose base entity is org becomes
                        // p1001.org.id.
                        if (AnalyseObjectUtil.isBaseDataType(complexType) && (fieldPath.endsWith(".number") || fieldPath.endsWith(".name"))) {
                            DynamicProperty fieldDynamicProperty = getFieldDynamicProperty(entityNumber, fieldPath);
                            String baseDataNum = ((BasedataProp) fieldDynamicProperty).getBaseEntityId();
                            id = "p" + field.getLong("id") + '.' + baseDataNum + '.' + "id";
                        } else {
                            id = "p" + field.getLong("id");
                        }
                        // Enum comparisons are turned into string comparisons.
                        if ("enum".equals(paramMap.get("paramType"))) {
                            paramMap.put("paramType", "string");
                        }
                        selectedFieldSet.add(field.getLong("id"));
                        // The first matching field wins. A param that matches no field becomes the
                        // empty string and adds nothing to conditionField.
                        break;
                    }
                }
                paramMap.put("param", id);
            });
            convertedConditionMap.put(key, SerializationUtils.toJsonString(conditionMap));
        });
        resultMap.put("condition", convertedConditionMap);
        resultMap.put("conditionField", selectedFieldSet);
        return resultMap;
    }

    /**
     * Builds the options of a frequency picker as label/value maps: 0 once, 1 daily, 2 weekly, 3
     * monthly. Labels are loaded through ResManager from hrmp-hrcs-business, so they follow the
     * user's language.
     */
    public List<Map<String, Object>> getFrequencyData() {
        List<Map<String, Object>> dataList = Lists.newArrayListWithExpectedSize(10);
        Map<String, Object> onceMap = Maps.newHashMapWithExpectedSize(16);
        onceMap.put("label", ResManager.loadKDString("仅一次", "LabelService_11", "hrmp-hrcs-business"));
        onceMap.put("value", "0");
        dataList.add(onceMap);
        Map<String, Object> dayMap = Maps.newHashMapWithExpectedSize(16);
        dayMap.put("label", ResManager.loadKDString("每天", "LabelService_0", "hrmp-hrcs-business"));
        dayMap.put("value", "1");
        dataList.add(dayMap);
        Map<String, Object> weekMap = Maps.newHashMapWithExpectedSize(16);
        weekMap.put("label", ResManager.loadKDString("每周", "LabelService_1", "hrmp-hrcs-business"));
        weekMap.put("value", "2");
        // Weekly children run from 2_0 for Monday to 2_6 for Sunday; the digit after the
        // underscore is the offset from Monday.
        List<Map<String, String>> weekChildrenList = Lists.newArrayListWithExpectedSize(10);
        Map<String, String> weekChildrenMap0 = Maps.newHashMapWithExpectedSize(16);
        weekChildrenMap0.put("label", ResManager.loadKDString("星期一", "LabelService_2", "hrmp-hrcs-business"));
        weekChildrenMap0.put("value", "2_0");
        weekChildrenList.add(weekChildrenMap0);
        Map<String, String> weekChildrenMap1 = Maps.newHashMapWithExpectedSize(16);
        weekChildrenMap1.put("label", ResManager.loadKDString("星期二", "LabelService_3", "hrmp-hrcs-business"));
        weekChildrenMap1.put("value", "2_1");
        weekChildrenList.add(weekChildrenMap1);
        Map<String, String> weekChildrenMap2 = Maps.newHashMapWithExpectedSize(16);
        weekChildrenMap2.put("label", ResManager.loadKDString("星期三", "LabelService_4", "hrmp-hrcs-business"));
        weekChildrenMap2.put("value", "2_2");
        weekChildrenList.add(weekChildrenMap2);
        Map<String, String> weekChildrenMap3 = Maps.newHashMapWithExpectedSize(16);
        weekChildrenMap3.put("label", ResManager.loadKDString("星期四", "LabelService_5", "hrmp-hrcs-business"));
        weekChildrenMap3.put("value", "2_3");
        weekChildrenList.add(weekChildrenMap3);
        Map<String, String> weekChildrenMap4 = Maps.newHashMapWithExpectedSize(16);
        weekChildrenMap4.put("label", ResManager.loadKDString("星期五", "LabelService_6", "hrmp-hrcs-business"));
        weekChildrenMap4.put("value", "2_4");
        weekChildrenList.add(weekChildrenMap4);
        Map<String, String> weekChildrenMap5 = Maps.newHashMapWithExpectedSize(16);
        weekChildrenMap5.put("label", ResManager.loadKDString("星期六", "LabelService_7", "hrmp-hrcs-business"));
        weekChildrenMap5.put("value", "2_5");
        weekChildrenList.add(weekChildrenMap5);
        Map<String, String> weekChildrenMap6 = Maps.newHashMapWithExpectedSize(16);
        weekChildrenMap6.put("label", ResManager.loadKDString("星期日", "LabelService_8", "hrmp-hrcs-business"));
        weekChildrenMap6.put("value", "2_6");
        weekChildrenList.add(weekChildrenMap6);
        weekMap.put("children", weekChildrenList);
        dataList.add(weekMap);

        Map<String, Object> monthMap = Maps.newHashMapWithExpectedSize(16);
        monthMap.put("label", ResManager.loadKDString("每月", "LabelService_9", "hrmp-hrcs-business"));
        monthMap.put("value", "3");
        List<Map<String, String>> monthChildrenList = Lists.newArrayListWithExpectedSize(10);
        // Monthly children run from 3_1 to 3_31 with the day number formatted into the label. All
        // 31 days are offered for every month.
        for (int i = 1; i <= 31; i++) {
            Map<String, String> monthChildrenMap = Maps.newHashMapWithExpectedSize(16);
            monthChildrenMap.put("label", ResManager.loadKDString("%s日", "LabelService_10", "hrmp-hrcs-business", i));
            monthChildrenMap.put("value", "3_" + i);
            monthChildrenList.add(monthChildrenMap);
        }
        monthMap.put("children", monthChildrenList);
        dataList.add(monthMap);
        return dataList;
    }

    /**
     * 设置多实体下的自定义值
     *
     * @param lblObjId   标签对象ID
     * @param joinDyn    关联实体动态对象
     * @param entityCommonBo 对象
     */
    private void setEntityValueByBo(Long lblObjId, DynamicObject joinDyn, LabelJoinEntityCommonBo entityCommonBo) {
        // Copies every bo value except the id onto the row; the caller sets the id. labelobject
        // ties the row to its label object.
        joinDyn.set("entitynumber", entityCommonBo.getEntityNumber());
        joinDyn.set("entityalias", entityCommonBo.getEntityAlias());
        joinDyn.set("type", entityCommonBo.getType());
        joinDyn.set("index", entityCommonBo.getIndex());
        joinDyn.set("labelobject", lblObjId);
        joinDyn.set("ismainbo", entityCommonBo.getMainBo());
    }

    /**
     * 设置实体关系下对象
     *
     * @param relDyn         关系动态对象
     * @param lblObjId       标签对象ID
     * @param entityId       当前实体ID
     * @param joinEntityId   关联实体ID
     * @param entityRelation 实体关系对象
     */
    private void setRelValueByBo(DynamicObject relDyn, Long lblObjId, Long entityId, Long joinEntityId, EntityRelationCommonBo entityRelation) {
        // Both ends are ids the caller resolves; they are not read from the relation bo.
        relDyn.set("entityid", entityId);
        relDyn.set("jointype", entityRelation.getJoinType());
        relDyn.set("joinentityid", joinEntityId);
        relDyn.set("labelobject", lblObjId);
        relDyn.set("relationtype", entityRelation.getRelationType());
        // A null display name is stored as an empty LocaleString.
        relDyn.set("displayname", entityRelation.getDisplayName() == null ? new LocaleString() : entityRelation.getDisplayName());
        List<JoinConditionBo> conditions = entityRelation.getConditions();
        DynamicObjectCollection joinConditions = relDyn.getDynamicObjectCollection("joinconditions");
        // Stored join conditions are cleared and rebuilt from the bo, so a condition removed on
        // the page disappears from the row. The bo's condition list must not be null.
        joinConditions.clear();
        conditions.forEach(condition -> {
            DynamicObject joinCondition = joinConditions.addNew();
            joinCondition.set("leftprop", condition.getLeftProp());
            joinCondition.set("comparetype", condition.getCompareType());
            joinCondition.set("rightprop", condition.getRightProp());
            joinCondition.set("rightproptype", condition.getRightPropType());
            joinCondition.set("rightpropval", condition.getRightPropVal());
            joinCondition.set("logictype", condition.getLogicType());
        });
    }

    /**
     * Reads a label object's join entities, each with the relation that joins it, as bos sorted by
     * index. A null or 0 id returns an immutable empty list without any query.
     */
    public List<JoinEntityCommonBo> getJoinEntityCommonBoList(Long lblObjId) {
        List<JoinEntityCommonBo> joinEntityCommonBoList;
        if (lblObjId == null || 0L == lblObjId) {
            joinEntityCommonBoList = Collections.emptyList();
        } else {
            DynamicObject[] joinEntities = LabelObjectServiceHelper.getJoinEntities(lblObjId);
            DynamicObject[] entityRelations = LabelObjectServiceHelper.getEntityRelation(lblObjId);
            // Relations are keyed by the alias of their joined entity, so each entity gets at most
            // one relation. If two relations join the same alias, the last one read is kept.
            Map<String, DynamicObject> groupMap = Maps.newHashMapWithExpectedSize(entityRelations.length);
            for (DynamicObject entityRelation : entityRelations) {
                groupMap.put(entityRelation.getString("joinentityid.entityalias"), entityRelation);
            }
            joinEntityCommonBoList = Lists.newArrayListWithExpectedSize(joinEntities.length);
            for (DynamicObject joinEntity : joinEntities) {
                String entityIdStr = String.valueOf(joinEntity.getLong("id"));
                String entityNumber = joinEntity.getString("entitynumber");
                String entityAlias = joinEntity.getString("entityalias");
                JoinEntityCommonBo joinEntityCommonBo = buildEntityBo(joinEntity);
                DynamicObject rel = groupMap.get(entityAlias);
                if (rel != null) {
                    EntityRelationCommonBo entityRelationCommonBo = new EntityRelationCommonBo();
                    // The entity side is read through the entityid reference; the joined side is
                    // the current entity.
                    entityRelationCommonBo.setEntityAlias(rel.getString("entityid.entityalias"));
                    entityRelationCommonBo.setEntityId(String.valueOf(rel.getLong("entityid.id")));
                    entityRelationCommonBo.setEntityNumber(rel.getString("entityid.entitynumber"));
                    entityRelationCommonBo.setId(String.valueOf(rel.getLong("id")));
                    entityRelationCommonBo.setJoinEntityAlias(entityAlias);
                    entityRelationCommonBo.setJoinEntityId(entityIdStr);
                    entityRelationCommonBo.setJoinEntityNumber(entityNumber);
                    entityRelationCommonBo.setJoinType(rel.getString("jointype"));
                    entityRelationCommonBo.setRelationType(rel.getString("relationtype"));
                    OrmLocaleValue displayName = (OrmLocaleValue) rel.getLocaleString("displayname");
                    entityRelationCommonBo.setDisplayName(AnalyseObjectUtil.getLocaleString(displayName));
                    DynamicObjectCollection joinConditions = rel.getDynamicObjectCollection("joinconditions");
                    List<JoinConditionBo> joinConditionBoList = Lists.newArrayListWithExpectedSize(joinConditions.size());
                    // Join conditions are copied together with their stored ids.
                    for (DynamicObject joinCondition : joinConditions) {
                        JoinConditionBo joinConditionBo = new JoinConditionBo();
                        joinConditionBo.setId(String.valueOf(joinCondition.getLong("id")));
                        joinConditionBo.setCompareType(joinCondition.getString("comparetype"));
                        joinConditionBo.setLeftProp(joinCondition.getString("leftprop"));
                        joinConditionBo.setLogicType(joinCondition.getString("logictype"));
                        joinConditionBo.setRightProp(joinCondition.getString("rightprop"));
                        joinConditionBo.setRightPropType(joinCondition.getString("rightproptype"));
                        joinConditionBo.setRightPropVal(joinCondition.getString("rightpropval"));
                        joinConditionBoList.add(joinConditionBo);
                    }
                    entityRelationCommonBo.setConditions(joinConditionBoList);
                    joinEntityCommonBo.setEntityRelation(entityRelationCommonBo);
                }
                joinEntityCommonBoList.add(joinEntityCommonBo);
            }
            // Sorting by index restores the saved order. Order matters to saveEntityAndField,
            // where a relation resolves only entities placed before it or the current one.
            joinEntityCommonBoList.sort(Comparator.comparing(JoinEntityCommonBo::getIndex));
        }
        return joinEntityCommonBoList;
    }

    /**
     * Parses the field tree JSON sent by the page, flattens it into field bos through
     * ConvertFieldService, and then sets each bo's control type.
     */
    public List<QueryFieldCommonBo> convertToBo(String fieldTreeNodeStr) {
        List<FieldTreeNode> fieldTreeNodeList = JSON.parseArray(fieldTreeNodeStr, FieldTreeNode.class);
        List<QueryFieldCommonBo> queryFieldCommonBoList = ConvertFieldService.convertToBO(fieldTreeNodeList);
        AnalyseObjectUtil.setFieldControlType(queryFieldCommonBoList);
        return queryFieldCommonBoList;
    }

    /**
     * Fills baseDataNum only for basedata-type fields, parsing it from the entity number and
     * alias. One MainEntityTypeUtil is shared by the whole loop.
     */
    public void setBaseDataNum(List<QueryFieldCommonBo> queryFieldCommonBoList) {
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
        for (QueryFieldCommonBo queryFieldCommonBo : queryFieldCommonBoList) {
            if (AnalyseObjectUtil.isBaseDataType(queryFieldCommonBo.getComplexType())) {
                queryFieldCommonBo.setBaseDataNum(AnalyseObjectUtil.parseFieldAliasGetBaseDataNum(
                        queryFieldCommonBo.getEntityNumber(), queryFieldCommonBo.getFieldAlias(), mainEntityTypeUtil));
            }
        }
    }

    /**
     * This overload and the next differ only in the helper that loads the rows: getAllFields here,
     * getFields below.
     */
    public List<QueryFieldCommonBo> getAllQueryFieldCommonBoList(Long lblObjId) {
        DynamicObject[] fields = LabelObjectServiceHelper.getAllFields(lblObjId);
        return getQueryFieldCommonBoList(fields);
    }

    public List<QueryFieldCommonBo> getQueryFieldCommonBoList(Long lblObjId) {
        DynamicObject[] fields = LabelObjectServiceHelper.getFields(lblObjId);
        return getQueryFieldCommonBoList(fields);
    }

    /**
     * Maps stored field rows one to one into bos in their stored order. The entity name is looked
     * up in metadata for each field in the current locale, and the id is kept as a string.
     */
    public List<QueryFieldCommonBo> getQueryFieldCommonBoList(DynamicObject[] fields) {
        List<QueryFieldCommonBo> queryFieldCommonBoList = Lists.newArrayListWithCapacity(fields.length);
        for (DynamicObject field : fields) {
            String entityNumber = field.getString("entitynumber");
            QueryFieldCommonBo queryFieldCommonBo = new QueryFieldCommonBo();
            OrmLocaleValue fieldName = (OrmLocaleValue) field.getLocaleString("fieldname");
            queryFieldCommonBo.setFieldName(AnalyseObjectUtil.getLocaleString(fieldName));
            queryFieldCommonBo.setEntityName(MetadataServiceHelper.getDataEntityType(entityNumber).getDisplayName().getLocaleValue());
            queryFieldCommonBo.setFieldPath(field.getString("fieldpath"));
            queryFieldCommonBo.setEntityNumber(entityNumber);
            queryFieldCommonBo.setComplexType(field.getString("complextype"));
            queryFieldCommonBo.setFieldAlias(field.getString("fieldalias"));
            queryFieldCommonBo.setValueType(field.getString("valuetype"));
            queryFieldCommonBo.setId(String.valueOf(field.getLong("id")));
            queryFieldCommonBo.setControlType(field.getString("controltype"));
            queryFieldCommonBo.setSelectedField(field.getBoolean("selectedfield"));
            queryFieldCommonBoList.add(queryFieldCommonBo);
        }
        return queryFieldCommonBoList;
    }

    /**
     * Returns a new ReportQueryService on every call.
     */
    public ReportQueryService getReportQueryService(HRComplexObjContext hrComplexObjContext) {
        return new ReportQueryService(hrComplexObjContext);
    }

    /**
     * Collects the relations carried by the entities, skipping entities without one. It then hands
     * entities, fields, relations and filters to ComplexObjTransferUtil to build the query
     * context.
     */
    public HRComplexObjContext getContext(List<JoinEntityCommonBo> joinEntityCommonBoList,
                                          List<QueryFieldCommonBo> queryFieldCommonBoList, List<QFilter> qFilterList) {
        List<EntityRelationCommonBo> entityRelationCommonBoList = joinEntityCommonBoList.stream().filter(
                joinEntityCommonBo -> joinEntityCommonBo.getEntityRelation() != null).map(
                JoinEntityCommonBo::getEntityRelation).collect(Collectors.toList());
        return ComplexObjTransferUtil.transferToComplexObjContext(joinEntityCommonBoList, queryFieldCommonBoList,
                entityRelationCommonBoList, qFilterList);
    }


    /**
     * Returns the rule validator's messages, or an empty list when the condition is blank, its
     * conditionList is missing or empty, or validation succeeds. A non-blank condition must be a
     * JSON object.
     */
    public List<String> validateCondition(String condition) {
        if (HRStringUtils.isNotEmpty(condition)) {
            Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(condition, Map.class);
            List<Map<String, Object>> conditionList = (List<Map<String, Object>>) map.get("conditionList");
            if (!CollectionUtils.isEmpty(conditionList)) {
                RuleValidateInfo info = RuleValidateUtil.validCondition(condition, false);
                if (!info.isSuccess()) {
                    return info.getMsgList();
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * Turns the label object's stored condition into a QFilter, or null when it is empty. The
     * field list is the full field tree of all join entities, flattened and serialized to JSON, so
     * the condition may use any field of those entities, not only the selected ones.
     */
    public QFilter getLabelObjectDataFilter(DynamicObject lblObj) {
        String condition = lblObj.getString("condition");
        if (HRStringUtils.isEmpty(condition)) {
            return null;
        }
        long lblObjId = lblObj.getLong("id");
        List<JoinEntityCommonBo> joinEntityCommonBoList = getJoinEntityCommonBoList(lblObjId);
        List<FieldTreeNode> entityAllFields = fieldDefineService.getEntityAllFields(joinEntityCommonBoList, null);
        List<QueryFieldCommonBo> queryFieldCommonBoList = Lists.newArrayListWithExpectedSize(entityAllFields.size());
        ConvertFieldService.convertToBO(queryFieldCommonBoList, entityAllFields);
        return HRFilterUtil.condition2QFilter4HRReport(condition, SerializationUtils.toJsonString(queryFieldCommonBoList));
    }

    /**
     * Depth-first pre-order walk: a selected node's alias is added before its children's. Each
     * node's control type is copied onto the field bo with the same alias, if there is one.
     */
    private void handleFieldTreeNode(List<String> selectFieldKeyList, List<FieldTreeNode> fieldTreeNode,
                                     Map<String, QueryFieldCommonBo> queryFieldCommonBoMap) {
        for (FieldTreeNode treeNode : fieldTreeNode) {
            List<FieldTreeNode> children = treeNode.getChildren();
            if (treeNode.getSelected()) {
                selectFieldKeyList.add(treeNode.getFieldAlias());
            }
            QueryFieldCommonBo queryFieldCommonBo = queryFieldCommonBoMap.get(treeNode.getFieldAlias());
            if (queryFieldCommonBo != null) {
                queryFieldCommonBo.setControlType(treeNode.getControlType());
            }
            if (CollectionUtils.isEmpty(children)) {
                continue;
            }
            handleFieldTreeNode(selectFieldKeyList, children, queryFieldCommonBoMap);
        }
    }
}
