/*
 * Builds the queries that a labelling task runs for one label policy. It counts and pages the IDs
 * of the main entity's records, then reads each record's parameter values through a joined report
 * query. The constructor resolves the policy's label object and main entity, and builds a full
 * filter list from the object's condition and the policy's data filters. It then builds a report
 * query context of parameter fields and the joins they need, plus a second filter list that covers
 * only the main entity, for paging IDs. getBizIdCount and getBizIds use the ID filters, while
 * getLabel swaps a trailing ID filter in the shared context, runs the report query and turns null
 * values into empty strings.
 */
package kd.hr.hrcs.bussiness.service.label;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.ext.hr.ruleengine.infos.ConditionExpressInfo;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.hr.hbp.business.service.complexobj.ReportQueryService;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.service.labelandreport.FieldDefineService;
import kd.hr.hbp.business.service.labelandreport.HRFilterUtil;
import kd.hr.hbp.business.servicehelper.HREntityHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelPolicyServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelServiceHelper;
import kd.hr.hrcs.bussiness.util.GenFieldUtil;

/**
 * Each instance holds per-policy state computed once in the constructor. getLabel changes the
 * context's filter list on every call, so an instance keeps the ID filter of the last call until
 * the next call replaces it.
 */
@ExcludeFromJacocoGeneratedReport
public class LabelTaskQueryService implements ILabelTaskQueryService {
    /**
     * Label policy whose object, parameters and data filters drive every query here.
     */
    private Long policyId;
    private String taskNumber;
    /**
     * Label object ID taken from the policy, or 0 when the policy cannot be loaded.
     */
    private Long objectId;
    private String mainEntityNumber;
    private String mainEntityAlias;
    /**
     * Report query context holding the main entity, the parameter fields plus id, the needed
     * joins, and the full filter list, whose last element is an ID filter.
     */
    private HRComplexObjContext context;
    private static final Log logger = LogFactory.getLog(LabelTaskQueryService.class);
    /**
     * Shared by all instances; getFilterList4Id uses it to fetch the object's queryable fields.
     */
    private static final LabelService labelService = new LabelService();
    /**
     * Filters limited to main-entity fields, used only to count and page record IDs.
     */
    private QFilter[] idFilters;
    /**
     * Full filter list from initFilterList, handed to the context; it ends with the placeholder id
     * filter that getLabel replaces.
     */
    private List<QFilter> paramsListQfliter;
    /**
     * Aliases of joined entities that some filter mentions; getContext keeps a join when its alias
     * is here or among the parameter aliases.
     */
    private Set<String> filterEntityNumber = new HashSet<>(16);

    public LabelTaskQueryService(Long policyId, String taskNumber) {
        this.policyId = policyId;
        this.taskNumber = taskNumber;
        // A missing policy yields 0 here, and that value is then used to look up the main entity.
        objectId = getObject();
        Map<String, String> mainEntityInfo = getMainEntityInfo(objectId);
        mainEntityNumber = mainEntityInfo.get("number");
        mainEntityAlias = mainEntityInfo.get("alias");
        //策略配置过滤条件
        paramsListQfliter = initFilterList();
        // getContext reads filterEntityNumber, which initFilterList above has filled, so these two
        // calls cannot swap. Aliases that getFilterList4Id adds afterwards do not change the joins
        // already built.
        context = getContext(mainEntityNumber, mainEntityAlias, objectId, policyId);
        idFilters = getFilterList4Id(mainEntityNumber).toArray(new QFilter[0]);
    }

    @Override
    public int getBizIdCount() {
        // Finds the main entity number again through the policy and its label object, the same
        // lookup chain the constructor used. It then counts the rows that pass the main-entity ID
        // filters; the algorithm key is the class name plus the entity number.
        DynamicObject policyDy = LabelPolicyServiceHelper.getPolicyDy(policyId);
        Long objectId = policyDy.getLong("labelobject.id");
        DynamicObject mainEntity = LabelPolicyServiceHelper.getEntryByObjectId(objectId);
        String mainEntityNumber = mainEntity.getString("entitynumber");
        QFilter[] qFilters = idFilters;
        ORM orm = ORM.create();
        return orm.count("LabelTaskQueryService." + mainEntityNumber, mainEntityNumber, qFilters);
    }

    @Override
    public List<Map<String, Object>> getBizIds(int start, int limit) {
        List<Map<String, Object>> idList = new ArrayList<>();

        QFilter[] qFilters = idFilters;
        // Reads only the id column, highest id first, with start and limit passed straight through
        // as the paging values. A negative start or a non-positive limit gives an empty array, and
        // so an empty list.
        DynamicObject[] ids = load(mainEntityNumber, "id", qFilters, "id desc", start, limit, false);
        if (ids == null || ids.length == 0) {
            return idList;
        }
        // Each id becomes its own single-entry map keyed "id", holding the id as a string; record
        // 1001 gives {id=1001}.
        Arrays.stream(ids).forEach(id -> {
            Map<String, Object> idMap = new HashMap<>();
            idMap.put("id", id.getString("id"));
            idList.add(idMap);
        });

        return idList;
    }

    /**
     * Records which joined entities a filter depends on, using plain substring tests. An entity
     * alias is added when it occurs anywhere in the object's condition JSON or in the filter's
     * field key. A null argument is not tested, so a null field key checks only the condition.
     * Because the test is containment, an alias "emp" also matches a key "employee.name".
     */
    private void addFilterEntityNumber(String objectFilterCondition, String conditionFieldAlias) {
        DynamicObject[] entityRelations = LabelPolicyServiceHelper.getEntityRelation(objectId);
        for (DynamicObject entityRelation : entityRelations) {
            String entityAlias = entityRelation.getString("joinentityid.entityalias");
            if (objectFilterCondition != null && objectFilterCondition.contains(entityAlias) || (conditionFieldAlias != null && conditionFieldAlias.contains(entityAlias))) {
                filterEntityNumber.add(entityAlias);
            }
        }
    }

    /**
     * Builds the full filter list for the label data query. The object's condition is converted to
     * a filter against every field of the object's joined entities. Each policy data filter whose
     * hasfilter is the string "false" and whose value is non-empty then becomes one or two
     * filters, chosen by the bound property's type. A placeholder filter on id is appended last in
     * every case.
     */
    private List<QFilter> initFilterList() {

        DynamicObject policyDy = LabelPolicyServiceHelper.getPolicyDy(policyId);
        Long objectId = policyDy.getLong("labelobject.id");
        LabelServiceHelper labelServiceHelper = new LabelServiceHelper();
        DynamicObject objectDy = labelServiceHelper.loadObject(objectId);
        String objectFilterCondition = objectDy.getString("condition");
        List<QFilter> filterList = new ArrayList<>();

        // The condition is converted only when it exists, and a null result from the conversion
        // adds nothing.
        if (!HRStringUtils.isEmpty(objectFilterCondition)) {
            LabelService labelService = new LabelService();
            List<JoinEntityCommonBo> joinEntityCommonBoList = labelService.getJoinEntityCommonBoList(objectId);
            FieldDefineService fieldDefineService = new FieldDefineService();
            // Field metadata covers all joined entities, not only the main one, because the object
            // condition may reference any of them.
            List<FieldTreeNode> fieldTreeNodeList = fieldDefineService.getEntityAllFields(joinEntityCommonBoList, null);
            List<QueryFieldCommonBo> queryFieldCommonBoList = Lists.newArrayListWithExpectedSize(64);
            ConvertFieldService.convertToBO(queryFieldCommonBoList, fieldTreeNodeList);
            QFilter objectFilter = HRFilterUtil.condition2QFilter4HRReport(objectFilterCondition, SerializationUtils.toJsonString(queryFieldCommonBoList));
            logger.info("labelTask-objectFilter:{}", objectFilter);
            if (objectFilter != null) {
                filterList.add(objectFilter);
            }
        }

        String value, conditionFieldAlias = null;
        // Called once with a null field key, so joins referenced only by the object condition are
        // recorded even when no data filter applies.
        addFilterEntityNumber(objectFilterCondition, conditionFieldAlias);

        DynamicObject[] dataFilters = LabelObjectServiceHelper.getFilters(policyId);
        DynamicProperty dynProperty;
        for (DynamicObject filterDyn : dataFilters) {
            // hasfilter is compared as text, so only the exact string "false" selects a filter;
            // any other value, null included, skips it.
            if ("false".equals(filterDyn.getString("hasfilter"))) {
                value = filterDyn.getString("value");
                conditionFieldAlias = filterDyn.getString("fieldkey");
                dynProperty = GenFieldUtil.getBindEntityProperty(conditionFieldAlias);
                if (!HRStringUtils.isEmpty(value)) {
                    // Text values match with like. Comma-separated combo and boolean values become
                    // in lists of strings, so "a,b" gives in [a, b].
                    if (dynProperty instanceof TextProp) {
                        QFilter textFilter = new QFilter(conditionFieldAlias, "like", value);
                        filterList.add(textFilter);
                    } else if (dynProperty instanceof ComboProp) {
                        String[] split = value.split(",");
                        QFilter rangeFilter = new QFilter(conditionFieldAlias, "in", Arrays.asList(split));
                        filterList.add(rangeFilter);
                    } else if (dynProperty instanceof BasedataProp) {
                        String[] split = value.split(",");
                        // Each comma-separated part must parse as a long. "101,205" gives in [101,
                        // 205], while a non-numeric part throws NumberFormatException out of the
                        // constructor.
                        List<Long> selectIdList = Arrays.stream(split).map(v -> Long.parseLong(v)).collect(Collectors.toList());
                        QFilter rangeFilter = new QFilter(conditionFieldAlias, "in", selectIdList);
                        filterList.add(rangeFilter);
                    } else if (dynProperty instanceof DateTimeProp) {
                        // The first part is the lower bound and the second the upper bound. A
                        // single part gives only >=, and a value of just "," splits into no parts
                        // and gives no filter. A part that fails to parse is logged and its bound
                        // is dropped, while the other bound still applies.
                        String[] rangeTime = value.split(",");
                        if (rangeTime.length > 0) {
                            try {
                                QFilter beginFilter = new QFilter(conditionFieldAlias, ">=", HRDateTimeUtils.parseDate(rangeTime[0]));
                                filterList.add(beginFilter);
                            } catch (ParseException e) {
                                logger.error("labelTask-DateTimeProp-beginFilter:{}", value);
                            }
                        }
                        if (rangeTime.length > 1) {
                            try {
                                QFilter endFilter = new QFilter(conditionFieldAlias, "<=", HRDateTimeUtils.parseDate(rangeTime[1]));
                                filterList.add(endFilter);
                            } catch (ParseException e) {
                                logger.error("labelTask-DateTimeProp-endFilter:{}", value);
                            }
                        }
                    } else if (dynProperty instanceof DecimalProp) {
                        // Decimal values must match exactly; a value that is not a number makes
                        // new BigDecimal throw NumberFormatException.
                        QFilter textFilter = new QFilter(conditionFieldAlias, "=", new BigDecimal(value));
                        filterList.add(textFilter);
                    } else if (dynProperty instanceof BooleanProp) {
                        String[] split = value.split(",");
                        QFilter rangeFilter = new QFilter(conditionFieldAlias, "in", Arrays.asList(split));
                        filterList.add(rangeFilter);
                    }
                    // Runs even when the property type matched no branch, so the entity is still
                    // recorded for joining although no filter was added.
                    addFilterEntityNumber(objectFilterCondition, conditionFieldAlias);
                }
            }

        }
        // Placeholder that must stay last, because getLabel removes the last element before adding
        // the real id filter.
        filterList.add(new QFilter("id", "in", 0));
        return filterList;
    }

    /**
     * Builds filters that touch only the main entity, so IDs can be counted and paged without
     * joins. It returns an empty list, meaning no restriction, when the object has no queryable
     * fields. The object condition is cut down by rebuildCondition and converted against
     * main-entity fields only; any exception there is logged and the condition is left out. Data
     * filters are handled as in initFilterList, but only when their field key starts with the main
     * entity number.
     */
    private List<QFilter> getFilterList4Id(String mainEntityNumber) {

        DynamicObject policyDy = LabelPolicyServiceHelper.getPolicyDy(policyId);
        Long objectId = policyDy.getLong("labelobject.id");
        LabelServiceHelper labelServiceHelper = new LabelServiceHelper();
        DynamicObject objectDy = labelServiceHelper.loadObject(objectId);
        String objectFilterCondition = objectDy.getString("condition");
        List<QFilter> filterList = new ArrayList<>();
        List<QueryFieldCommonBo> queryFieldCommonBoList = labelService.getQueryFieldCommonBoList(objectId);
        if (queryFieldCommonBoList == null || queryFieldCommonBoList.isEmpty()) {
            return new ArrayList<>();
        }
        logger.info("labelTask-mainEntityNumber:{}", mainEntityNumber);
        // Limiting the field metadata to the main entity keeps the converted condition from
        // referring to joined tables.
        List<QueryFieldCommonBo> mainEntityQueryFieldList = queryFieldCommonBoList.stream()
                .filter(queryFieldCommonBo -> mainEntityNumber.equals(queryFieldCommonBo.getEntityNumber())).collect(Collectors.toList());
        logger.info("labelTask-mainEntityQueryFieldList:{}", mainEntityQueryFieldList);
        String queryFieldBoJson = SerializationUtils.toJsonString(mainEntityQueryFieldList);
        logger.info("labelTask-queryFieldBoJson:{}", queryFieldBoJson);

        if (!HRStringUtils.isEmpty(objectFilterCondition)) {
            RuleConditionInfo ruleConditionInfo = SerializationUtils.fromJsonString(objectFilterCondition, RuleConditionInfo.class);
            logger.info("labelTask-objectFilterCondition:{}", objectFilterCondition);
            RuleConditionInfo ruleConditionInfoRebuild = new RuleConditionInfo();
            try {
                ruleConditionInfoRebuild = rebuildCondition(ruleConditionInfo, mainEntityNumber);
                logger.info("labelTask-ruleConditionInfoRebuild:{}", SerializationUtils.toJsonString(ruleConditionInfoRebuild));
                QFilter objectFilter = HRFilterUtil.condition2QFilter4HRReport(SerializationUtils.toJsonString(ruleConditionInfoRebuild), queryFieldBoJson);
                logger.info("labelTask-objectFilter:{}", objectFilter);
                filterList.add(objectFilter);
            } catch (Exception e) {
                logger.error("labelTask-e", e);
            }

        }
        String value, conditionFieldAlias = null;

        DynamicObject[] dataFilters = LabelObjectServiceHelper.getFilters(policyId);
        DynamicProperty dynProperty;
        for (DynamicObject filterDyn : dataFilters) {
            if ("false".equals(filterDyn.getString("hasfilter"))) {
                value = filterDyn.getString("value");
                conditionFieldAlias = filterDyn.getString("fieldkey");
                dynProperty = GenFieldUtil.getBindEntityProperty(conditionFieldAlias);
                // Prefix test on the field key: with main entity "m", a key "m.name" passes, and
                // so does any key that merely begins with those characters.
                if (conditionFieldAlias != null && conditionFieldAlias.startsWith(mainEntityNumber) && !HRStringUtils.isEmpty(value)) {
                    if (dynProperty instanceof TextProp) {
                        QFilter textFilter = new QFilter(conditionFieldAlias, "like", value);
                        filterList.add(textFilter);
                    } else if (dynProperty instanceof ComboProp) {
                        String[] split = value.split(",");
                        QFilter rangeFilter = new QFilter(conditionFieldAlias, "in", Arrays.asList(split));
                        filterList.add(rangeFilter);
                    } else if (dynProperty instanceof BasedataProp) {
                        String[] split = value.split(",");
                        List<Long> selectIdList = Arrays.stream(split).map(v -> Long.parseLong(v)).collect(Collectors.toList());
                        QFilter rangeFilter = new QFilter(conditionFieldAlias, "in", selectIdList);
                        filterList.add(rangeFilter);
                    } else if (dynProperty instanceof DateTimeProp) {
                        String[] rangeTime = value.split(",");
                        if (rangeTime.length > 0) {
                            try {
                                QFilter beginFilter = new QFilter(conditionFieldAlias, ">=", HRDateTimeUtils.parseDate(rangeTime[0]));
                                filterList.add(beginFilter);
                            } catch (ParseException e) {
                                logger.error("labelTask-DateTimeProp-beginFilter:{}", value);
                            }
                        }
                        if (rangeTime.length > 1) {
                            try {
                                QFilter endFilter = new QFilter(conditionFieldAlias, "<=", HRDateTimeUtils.parseDate(rangeTime[1]));
                                filterList.add(endFilter);
                            } catch (ParseException e) {
                                logger.error("labelTask-DateTimeProp-endFilter:{}", value);
                            }
                        }
                    } else if (dynProperty instanceof DecimalProp) {
                        QFilter textFilter = new QFilter(conditionFieldAlias, "=", new BigDecimal(value));
                        filterList.add(textFilter);
                    } else if (dynProperty instanceof BooleanProp) {
                        String[] split = value.split(",");
                        QFilter rangeFilter = new QFilter(conditionFieldAlias, "in", Arrays.asList(split));
                        filterList.add(rangeFilter);
                    }
                    // These aliases reach filterEntityNumber after getContext has already used it,
                    // so they add no joins.
                    addFilterEntityNumber(objectFilterCondition, conditionFieldAlias);
                }
            }

        }
        // Unlike initFilterList, no placeholder id filter is appended here.
        return filterList;
    }

    /**
     * Keeps only the conditions whose param has the main entity number as its first dot-separated
     * segment, together with the expression entries of the same names. A null input or an
     * expression type of "2" gives an empty condition. A condition with no condition list comes
     * back unchanged, and no matching conditions gives an empty condition. Without an expression
     * list, the result holds the kept conditions only, with no expression type or string.
     */
    private RuleConditionInfo rebuildCondition(RuleConditionInfo ruleConditionInfo, String mainEntityNumber) {
        RuleConditionInfo ruleConditionInfoNew = new RuleConditionInfo();
        if (ruleConditionInfo == null || "2".equals(ruleConditionInfo.getConditionExpressType())) {
            return ruleConditionInfoNew;
        }
        if (ruleConditionInfo.getConditionList() == null || ruleConditionInfo.getConditionList().isEmpty()) {
            return ruleConditionInfo;
        }

        String[] paramArr;
        Set<String> paramSet;
        String mainEntityParam;
        List<ConditionInfo> conditionInfoListNew = new ArrayList<>(10);
        for (ConditionInfo ci : ruleConditionInfo.getConditionList()) {
            // A param "m.dept.name" splits to [m, dept, name] and is kept only when the main
            // entity number is "m".
            paramArr = ci.getParam().split("\\.");
            paramSet = Arrays.stream(paramArr).collect(Collectors.toSet());
            mainEntityParam = paramArr[0];
            if (mainEntityParam.equals(mainEntityNumber)) {
                conditionInfoListNew.add(ci);
            }
        }
        if (conditionInfoListNew.isEmpty()) {
            return ruleConditionInfoNew;
        }
        ruleConditionInfoNew.setConditionList(conditionInfoListNew);
        List<String> newNameList = conditionInfoListNew.stream().map(ConditionInfo::getName).collect(Collectors.toList());
        if (ruleConditionInfo.getConditionExpressList() == null || ruleConditionInfo.getConditionExpressList().isEmpty()) {
            return ruleConditionInfoNew;
        }
        List<ConditionExpressInfo> conditionExpressInfoListNew = new ArrayList<>(10);
        for (ConditionExpressInfo cei : ruleConditionInfo.getConditionExpressList()) {
            if (newNameList.contains(cei.getName())) {
                conditionExpressInfoListNew.add(cei);
            }
        }

        ruleConditionInfoNew.setConditionExpressList(conditionExpressInfoListNew);
        ruleConditionInfoNew.setConditionExpressType(ruleConditionInfo.getConditionExpressType());
        // Rebuilds the expression string from the kept entries in order: each name, then that
        // entry's own logical operator, unless the operator is blank or the text "null" or the
        // entry is last. Entries "1" with "and" and "3" with "or" give "1 and 3 ", with a trailing
        // space.
        StringBuilder conditionExpressStrNew = new StringBuilder();
        if (!conditionExpressInfoListNew.isEmpty()) {
            for (int idx = 0; idx < conditionExpressInfoListNew.size(); idx++) {
                ConditionExpressInfo con = conditionExpressInfoListNew.get(idx);
                conditionExpressStrNew.append(con.getName()).append(' ');
                if (con.getLogical() != null && con.getLogical().length() != 0 &&
                        !"null".equals(con.getLogical()) && idx != conditionExpressInfoListNew.size() - 1) {
                    conditionExpressStrNew.append(con.getLogical()).append(' ');
                }
            }
        }
        ruleConditionInfoNew.setConditionExpressStr(conditionExpressStrNew.toString());
        return ruleConditionInfoNew;
    }


    @Override
    public List<Map<String, Object>> getLabelObjectFieldParams(Long pkId) {
        return getLabel(Collections.singletonList(pkId));
    }

    @Override
    public List<Map<String, Object>> getLabelObjectFieldParams(List<Long> pkIds) {
        return getLabel(pkIds);
    }

    /**
     * Turns the context into a query for the given record IDs. The last filter is removed: the
     * placeholder on the first call, and the previous call's id filter after that. Null filters
     * are then dropped and a new id filter is appended, so it is last again for the next call. The
     * list always holds at least the placeholder, so the removal always has an element to take.
     */
    public List<Map<String, Object>> getLabel(List<Long> pkIds) {
        List<QFilter> qFilters = context.getQfilterList();
        qFilters.remove(qFilters.size() - 1);
        qFilters.removeAll(Collections.singleton(null));
        qFilters.add(new QFilter("id", "in", pkIds));
        context.setQfilterList(qFilters);
        return getData(context);
    }

    /**
     * Returns 0 instead of failing when the policy cannot be loaded.
     */
    private Long getObject() {
        DynamicObject policyDy = LabelPolicyServiceHelper.getPolicyDy(policyId);
        if (policyDy == null) {
            return 0L;
        }
        return policyDy.getLong("labelobject.id");
    }

    /**
     * Reads the main entity's number and alias from the entry found for the label object, keyed
     * "number" and "alias" for the constructor.
     */
    private Map<String, String> getMainEntityInfo(Long objectId) {
        DynamicObject mainEntity = LabelPolicyServiceHelper.getEntryByObjectId(objectId);
        Map<String, String> map = new HashMap<>();
        map.put("number", mainEntity.getString("entitynumber"));
        map.put("alias", mainEntity.getString("entityalias"));
        return map;
    }

    /**
     * Assembles the report query. Selected fields come from the policy's parameters, and each
     * joined entity is included only if a selected alias or a recorded filter alias mentions it.
     * Join conditions are copied from the object's entity relations, and the filter list is the
     * one built by initFilterList.
     */
    private HRComplexObjContext getContext(String mainEntityNumber, String mainEntityAlias, Long objectId, Long policyId) {
        HRComplexObjContext context = new HRComplexObjContext();
        StringBuilder fieldAliasString = new StringBuilder();
        // 主表
        context.setEntityNumber(mainEntityNumber);
        context.setEntityTable(HREntityHelper.getTableName(mainEntityNumber));
        // 主表要查询的字段列表
        List<HRComplexObjFieldInfo> queryFieldsInfoList = Lists.newArrayListWithExpectedSize(10);
        DynamicObject[] paramDyList = LabelPolicyServiceHelper.listParamByPolicyId(policyId);
        for (DynamicObject param : paramDyList) {
            // 拿到fieldpath 和fieldalias
            HRComplexObjFieldInfo fieldInfo = new HRComplexObjFieldInfo(param.getString("param.fieldpath"), "1", param.getString("param.fieldalias"));
            fieldInfo.setDataType(DataTypeEnum.of(param.getString("param.valuetype")));
            queryFieldsInfoList.add(fieldInfo);
            fieldAliasString.append(param.getString("param.fieldalias")).append(";");
            DynamicObject dynField = param.getDynamicObject("param");
            // For a base-data parameter shown by name or number, the matching id field is also
            // selected. Alias "dept.name" with path "p.dept.name" adds alias "dept.id" with path
            // "p.dept.id" as a LONG. It is skipped when "dept.id" already appears among the
            // gathered aliases.
            if (AnalyseObjectUtil.isBaseDataType(dynField.getString("complextype"))) {
                if (dynField.getString("fieldalias").endsWith(".name") || dynField.getString("fieldalias").endsWith(".number")) {
                    String tempFieldAlias = param.getDynamicObject("param").getString("fieldalias");
                    String tempFieldIdAlias = tempFieldAlias.substring(0, tempFieldAlias.lastIndexOf(".") + 1) + "id";
                    String tempFieldPath = param.getDynamicObject("param").getString("fieldpath");
                    String tempFieldIdPath = tempFieldPath.substring(0, tempFieldPath.lastIndexOf(".") + 1) + "id";
                    if (fieldAliasString.indexOf(tempFieldIdAlias) > -1) {
                        continue;
                    }
                    HRComplexObjFieldInfo fieldIdInfo = new HRComplexObjFieldInfo(tempFieldIdPath, "1", tempFieldIdAlias);
                    fieldIdInfo.setDataType(DataTypeEnum.LONG);
                    queryFieldsInfoList.add(fieldIdInfo);
                    fieldAliasString.append(tempFieldIdAlias).append(";");
                }
            }
        }
        // The main entity id is always selected, so every result row carries its record's id.
        queryFieldsInfoList.add(extAddId());
        logger.info("label->context,policyId:{},queryFieldsInfoList:{}", policyId, queryFieldsInfoList);
        context.setComplexObjFieldInfoList(queryFieldsInfoList);
        // 主表和关联表关系
        List<HRComplexObjJoinRelation> joinRelationList = Lists.newArrayListWithExpectedSize(10);
        DynamicObject[] entityRelations = LabelPolicyServiceHelper.getEntityRelation(objectId);
        for (DynamicObject entityRelation : entityRelations) {

            // The main entity is the query's base table, so it is never added as a join.
            if ("main".equalsIgnoreCase(entityRelation.getString("joinentityid.type"))) {
                continue;
            }

            // A joined entity is left out when no selected alias contains its alias and no filter
            // recorded it, so only the joins that the fields or filters need remain.
            if (fieldAliasString.indexOf(entityRelation.getString("joinentityid.entityalias")) < 0 &&
                    !filterEntityNumber.contains(entityRelation.getString("joinentityid.entityalias"))) {
                continue;
            }

            /** 连接关系 **/
            HRComplexObjJoinRelation relationInfo = new HRComplexObjJoinRelation(mainEntityNumber, mainEntityAlias,
                    entityRelation.getString("joinentityid.entitynumber"), entityRelation.getString("joinentityid.entityalias"),
                    entityRelation.getString("jointype"));
            DynamicObjectCollection joinConditions = entityRelation.getDynamicObjectCollection("joinconditions");
            List<HRComplexObjConditionRow> joinConditionBoList = Lists.newArrayListWithExpectedSize(joinConditions.size());
            for (DynamicObject joinCondition : joinConditions) {
                HRComplexObjConditionRow condition;
                // A right side of type "field" compares two columns; any other type compares the
                // left column with the constant in rightpropval.
                if ("field".equals(joinCondition.getString("rightproptype"))) {
                    condition = new HRComplexObjConditionRow(joinCondition.getString("leftprop"), joinCondition.getString("rightprop"));
                    condition.setRightFieldItem(true);
                } else {
                    condition = new HRComplexObjConditionRow(joinCondition.getString("leftprop"), joinCondition.getString("rightpropval"));
                    condition.setRightFieldItem(false);
                }
                condition.setCompareOp(joinCondition.getString("comparetype"));
                condition.setLogicOp(joinCondition.getString("logictype"));
                joinConditionBoList.add(condition);
            }
            relationInfo.setCondition(joinConditionBoList);
            joinRelationList.add(relationInfo);
        }
        context.setJoinRelationList(joinRelationList);
        context.setQfilterList(paramsListQfliter);
        logger.info("label->context,policyId:{},context.setEntityNumber:{},context.setJoinRelationList:{},context.setComplexObjFieldInfoList:{},context.setQfilterList:{}", policyId,
                context.getEntityNumber(), context.getJoinRelationList(), context.getComplexObjFieldInfoList(), context.getQfilterList());
        return context;
    }

    private HRComplexObjFieldInfo extAddId() {

        HRComplexObjFieldInfo fieldInfo = new HRComplexObjFieldInfo("id", "1", "id");
        fieldInfo.setDataType(DataTypeEnum.LONG);
        return fieldInfo;
    }


    /**
     * Runs the report query and copies each row into a new map, replacing null values with empty
     * strings. A failure while constructing the query service is logged and yields an empty list;
     * a failure inside queryMap is not caught.
     */
    private List<Map<String, Object>> getData(HRComplexObjContext context) {
        ReportQueryService reportQueryService;
        try {
            reportQueryService = new ReportQueryService(context);
        } catch (Exception e) {
            logger.error("label->context new ReportQueryService(context) error", e);
            logger.error("label->context new ReportQueryService(context) error context", context);
            return new ArrayList<>();
        }
        List<Map<String, Object>> dataList = reportQueryService.queryMap();
        logger.info("label->context dataList :{}", dataList);
        List<Map<String, Object>> resultList = Lists.newArrayListWithExpectedSize(dataList.size());
        dataList.forEach(data -> {
            Map<String, Object> previewDataMap = Maps.newHashMapWithExpectedSize(data.size());
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                Object value = entry.getValue();
                previewDataMap.put(entry.getKey(), value == null ? "" : value);
            }
            resultList.add(previewDataMap);
        });
        logger.info("label->context resultList :{}", resultList);
        return resultList;
    }

    /**
     * Drains the dataset's first column into idList, which the caller supplies and which is
     * appended to, then loads full objects of the given type for those ids. The dataset is closed
     * either way. If reading failed, a close error is attached as suppressed to the original
     * error, which is rethrown.
     */
    public static DynamicObject[] loadData(DynamicObjectType type, List<Object> idList, DataSet ds, Boolean loadReferenceData) {
        Throwable primaryError = null;

        try {
            ds.forEach((row) -> {
                idList.add(row.get(0));
            });
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            if (ds != null) {
                if (primaryError != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }

        return BusinessDataReader.load(idList.toArray(), type, loadReferenceData);
    }

    /**
     * Pages record ids of an entity and loads them as objects holding only the selected
     * properties. The two paging values go straight to queryDataSet, and a negative first value or
     * a non-positive second value returns an empty array without querying. Only id is read in the
     * dataset, with entry rows de-duplicated through WithEntityEntryDistinctable.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int pageIndex, int pageSize, Boolean loadReferenceData) {
        if (pageIndex >= 0 && pageSize > 0) {
            DynamicObjectType type = getSubEntityType(entityName, selectProperties);
            List<Object> idList = new ArrayList();
            DataSet ds = ORM.create().queryDataSet("LabelTaskQueryService.load", entityName, "id", filters, orderBy, pageIndex, pageSize, WithEntityEntryDistinctable.get());
            return loadData(type, idList, ds, loadReferenceData);
        } else {
            return new DynamicObject[0];
        }
    }

    /**
     * Splits a comma-separated property list, trims each name and drops duplicates, then asks the
     * metadata cache for an entity type holding only those properties; "id, name" gives {id,
     * name}.
     */
    private static DynamicObjectType getSubEntityType(String entityName, String selectProperties) {
        String[] properties = selectProperties.split(",");
        Set<String> select = new HashSet(properties.length);
        String[] propertyArray = properties;
        int count = properties.length;

        for (int i = 0; i < count; ++i) {
            String prop = propertyArray[i];
            select.add(prop.trim());
        }

        return EntityMetadataCache.getSubDataEntityType(entityName, select);
    }

    /**
     * Runs raw SQL against the "hmp" database route with positional params and hands the result
     * set to resultHandler.
     */
    protected <R> R query(String sql, ResultSetHandler<R> resultHandler, Object... params) {
        return HRDBUtil.query(new DBRoute("hmp"), sql, params, resultHandler);
    }
}
