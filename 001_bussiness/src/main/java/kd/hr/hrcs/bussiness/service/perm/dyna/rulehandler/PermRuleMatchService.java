/*
 * Evaluates dynamic permission rule conditions against business data and returns, for each
 * condition key and each business data key, a match flag with a message. matchRule first builds a
 * map from field names to the entry names that hold them, using the data source entity's metadata.
 * It then changes the shared business data and condition strings in place: fillBoId writes missing
 * "boid" values, then replaceOrgLongNum turns "containsub" org ids into long numbers. Each
 * sub-condition is checked by an operator from opMap, called by reflection or as a micro-service,
 * and the boolean results are put into the rule expression, which is then executed. Extension
 * plugins' results are finally combined with these results by AND.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.rulehandler;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.extpoint.permission.dyna.IPermRuleMatchPlugin;
import kd.hr.hbp.business.extpoint.permission.dyna.RuleMatchBO;
import kd.hr.hbp.business.extpoint.permission.dyna.RuleMatchResponseBO;
import kd.hr.hbp.business.function.helper.HRFunctionHelper;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.service.perm.dyna.rulehandler.ISchemaRuleParser;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.util.PermRuleValidateUtil;
import kd.hr.hrcs.common.model.perm.PermConditionInfo;
import kd.hr.hrcs.common.model.perm.PermRuleConditionInfo;

/**
 * 动态权限规则匹配插件
 */
public class PermRuleMatchService implements IPermRuleMatchPlugin {

    private static final Log LOGGER = LogFactory.getLog(PermRuleMatchService.class);

    /**
     * Loads every operator record with enable "1" and status "C" once per instance, keyed by its
     * number; Collectors.toMap throws IllegalStateException if two records share a number.
     */
    public PermRuleMatchService() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynaruleoperator");
        DynamicObject[] ops = serviceHelper.loadDynamicObjectArray(new QFilter[]{
            new QFilter("enable", "=", "1"),
            new QFilter("status", "=", "C")
        });
        opMap = Arrays.stream(ops).collect(Collectors.toMap(op -> op.getString("number"), op -> op));
    }

    /**
     * Filled by the constructor and read by matchSingleCondition, whose lookup key is
     * PermConditionInfo.getOperators(); a condition whose operator is not here matches false.
     */
    Map<String, DynamicObject> opMap;

    /**
     * The outer result key is the condition map key and the inner key is the business data key. An
     * empty condition map yields an empty result, but extension plugins still run on it.
     */
    @Override
    public Map<Long, Map<Long, RuleMatchResponseBO>> matchRule(RuleMatchBO ruleMatchBO) {
        Map<Long, String> conditionMap = ruleMatchBO.getConditionMap();
        Map<Long, Map<Long, RuleMatchResponseBO>> matchResultsMap = Maps.newHashMapWithExpectedSize(conditionMap.size());
        if (!CollectionUtils.isEmpty(conditionMap)) {
            DynamicObject dataSource = ruleMatchBO.getDataSource();
            String entityNum = dataSource.getString("entitytype.number");

            // Built before fillBoId and replaceOrgLongNum because both use it through
            // getNewPropKey to turn a parameter's property key into a path through entries.
            Map<String, List<String>> entryNumMap = loadMetaField(entityNum);

            DynamicObjectCollection paramEntry = dataSource.getDynamicObjectCollection("paramentry");
            // Keyed by the rule parameter id as a string, which is what
            // PermConditionInfo.getParam() holds; two rows with the same parameter id make toMap
            // throw.
            Map<String, DynamicObject> paramMap = paramEntry.stream().collect(Collectors.toMap(entry -> entry.getString("ruleparam.id"), entry -> entry));
            // The maps in these lists are changed in place by the next two calls, so the parsers
            // and extension plugins see the added "boid" and "longnumber" values.
            Map<Long, List<Map<String, Object>>> bizDataMap = ruleMatchBO.getBizDataMap();

            // 填充boId
            fillBoId(conditionMap, paramMap, bizDataMap, entryNumMap);
            // 查询所有组织的长编码
            replaceOrgLongNum(conditionMap, paramMap, bizDataMap, entryNumMap);

            // At this point conditionMap holds the JSON that replaceOrgLongNum wrote back, so
            // "containsub" values are long numbers and no longer ids.
            for (Map.Entry<Long, String> entry : conditionMap.entrySet()) {
                Map<Long, RuleMatchResponseBO> bizDataResultMap = Maps.newHashMapWithExpectedSize(bizDataMap.size());
                // A condition with an empty decision set matches every business data key, with a
                // null message.
                if (PermRuleValidateUtil.isDecisionSetConditionEmpty(entry.getValue())) {
                    for (Map.Entry<Long, List<Map<String, Object>>> bizDataEntry : bizDataMap.entrySet()) {
                        bizDataResultMap.put(bizDataEntry.getKey(), new RuleMatchResponseBO(true, null));
                    }
                } else {
                    // Parsed once per condition and reused for every business data entry.
                    PermRuleConditionInfo ruleConditionInfo = SerializationUtils.fromJsonString(entry.getValue(), PermRuleConditionInfo.class);
                    for (Map.Entry<Long, List<Map<String, Object>>> bizDataEntry : bizDataMap.entrySet()) {

                        RuleMatchResponseBO responseBO = matchSingleRule(ruleConditionInfo, paramMap, bizDataEntry.getValue(), entryNumMap);
                        bizDataResultMap.put(bizDataEntry.getKey(), responseBO);
                    }
                }
                matchResultsMap.put(entry.getKey(), bizDataResultMap);
            }
        }
        LOGGER.info("PermRuleMatchService_matchRule,results:{}", matchResultsMap);
        // Runs after logging, so the log shows the results before any extension result is combined
        // with them.
        handResultsByExt(matchResultsMap, ruleMatchBO);
        return matchResultsMap;
    }

    /**
     * 根据条件解析器匹配单条权限规则
     *
     * @param ruleConditionInfo 条件
     * @param paramMap          参数
     * @param bizDataList          业务数据
     * @param entryNumMap
     * @return
     */
    private RuleMatchResponseBO matchSingleRule(PermRuleConditionInfo ruleConditionInfo, Map<String, DynamicObject> paramMap, List<Map<String, Object>> bizDataList, Map<String, List<String>> entryNumMap) {
        // With no sub-conditions the result is true with an empty message and the expression is
        // not run.
        List<PermConditionInfo> conditionList = ruleConditionInfo.getConditionList();
        String conditionExpressStr = ruleConditionInfo.getConditionExpressStr();
        String msg = "";
        boolean results = true;
        if (!CollectionUtils.isEmpty(conditionList)) {
            List<String> paramNameList = Lists.newArrayListWithExpectedSize(conditionList.size());
            // Every sub-condition is evaluated, even after one fails, so that the message lists
            // the display name of each failed parameter.
            for (int i = 0; i < conditionList.size(); i++) {
                PermConditionInfo conditionInfo = conditionList.get(i);
                String param = conditionInfo.getParam();
                DynamicObject paramDyn = paramMap.get(param);
                boolean isMatch = matchSingleCondition(conditionInfo, paramDyn, bizDataList, entryNumMap);
                if (!isMatch) {
                    paramNameList.add(conditionInfo.getDisplayParam());
                }
                // Placeholders are zero-padded to two digits: i=0 gives "T01" and i=11 gives
                // "T12". String.replace replaces each occurrence, so "T01 && (T02 || T03)" with
                // results true, false, true becomes "true && (false || true)".
                String re = i < 9 ? ("T0" + (i + 1)) : ("T" + (i + 1));
                conditionExpressStr = conditionExpressStr.replace(re, Boolean.toString(isMatch));
            }
            try {
                // Any exception, including a result that cannot be cast to boolean, is logged with
                // the substituted expression and rethrown as a KDBizException with a fixed
                // message.
                results = (boolean) HRFunctionHelper.executeFunction(conditionExpressStr, null);
            } catch (Exception e) {
                LOGGER.error("matchSingleRule_executeFunction_error,param:{},ex:{}", conditionExpressStr, e.getMessage());
                throw new KDBizException("matchSingleRule_executeFunction_error");
            }
            // The names of failed parameters are used only when the whole expression is false; if
            // parameters A and B failed, the message reads "A、B不满足" with the separator and text
            // loaded as localized resources.
            if (!results) {
                String names = String.join(ResManager.loadKDString("、", "PermRuleMatchService_0", "hrmp-hrcs-business"), paramNameList);
                msg = ResManager.loadKDString("%s不满足", "PermRuleMatchService_1", "hrmp-hrcs-business", names);
            }
        }
        return new RuleMatchResponseBO(results, msg);
    }

    /**
     * Returns false when the parameter is not in paramMap or the operator is not in opMap.
     * Otherwise the operator decides how to call "match" with the rewritten property path, the
     * parameter row, the condition value and the business data rows.
     */
    private boolean matchSingleCondition(PermConditionInfo conditionInfo, DynamicObject paramDyn, List<Map<String, Object>> bizDataList, Map<String, List<String>> entryNumMap) {

        boolean isMatch = false;
        if (paramDyn != null) {
            String propKey = paramDyn.getString("param_propkey");
            propKey = getNewPropKey(propKey, entryNumMap);
            String operators = conditionInfo.getOperators();
            DynamicObject operatorDyn = opMap.get(operators);
            if (operatorDyn != null) {
                // Parser type "1" means a local class is loaded by name and a new instance is
                // created on each call, so it needs a public no-arg constructor and must implement
                // ISchemaRuleParser.
                boolean isReflect = "1".equals(operatorDyn.getString("parsertype"));
                String value = conditionInfo.getValue();
                if (isReflect) {
                    try {
                        String serviceName = operatorDyn.getString("parserclass");
                        Class<ISchemaRuleParser> serviceClass = (Class<ISchemaRuleParser>) Class.forName(serviceName);
                        ISchemaRuleParser schemaRuleParser = serviceClass.newInstance();

                        isMatch = schemaRuleParser.match(propKey, paramDyn, value, bizDataList);
                    } catch (Exception e) {
                        // Class loading, instantiation and match errors are all logged with their
                        // stack trace and rethrown with one fixed message.
                        LOGGER.error("matchSingleCondition_reflect_error", e);
                        throw new KDBizException("matchSingleCondition_reflect_error");
                    }
                } else {
                    DynamicObject app = operatorDyn.getDynamicObject("mserviceapp");
                    // The cloud number is lower-cased with Locale.ROOT so the result does not
                    // depend on the default locale.
                    String cloudNum = app.getString("bizcloud.number").toLowerCase(Locale.ROOT);
                    String appNum = app.getString("number");
                    String isvNum = app.getString("isv");

                    String serviceName = operatorDyn.getString("mserviceclass");
                    try {
                        // Operators whose app has isv "kingdee" go through invokeBizService and
                        // all others through invokeService; both pass the same method name and
                        // four arguments, and the result is cast to boolean.
                        if ("kingdee".equals(isvNum)) {

                            isMatch = (boolean) HRMServiceHelper.invokeBizService(cloudNum, appNum, serviceName, "match", new Object[]{
                                propKey,
                                paramDyn,
                                value,
                                bizDataList
                            });
                        } else {
                            isMatch = (boolean) HRMServiceHelper.invokeService(cloudNum, appNum, serviceName, "match", new Object[]{
                                propKey,
                                paramDyn,
                                value,
                                bizDataList
                            });
                        }
                    } catch (Exception e) {
                        LOGGER.error("matchSingleCondition_invoke_error", e);
                        throw new KDBizException("matchSingleCondition_invoke_error");
                    }
                }
            }
        }
        return isMatch;
    }

    /**
     * Fills in "boid" on referenced base data that lacks it, for every "bd" or "org" parameter
     * used in a non-empty condition. Org parameters always refer to haos_adminorghr, and entities
     * whose inheritance relation is COMMON_TPL are left out. The method works in three passes: it
     * collects ids without boid for each base entity, runs one id-to-boid query per entity, and
     * then writes the values back along the same paths.
     */
    private void fillBoId(Map<Long, String> conditionMap, Map<String, DynamicObject> paramMap, Map<Long, List<Map<String, Object>>> bizDataMap, Map<String, List<String>> entryNumMap) {
        Map<String, String> fieldBaseEntityMap = Maps.newHashMapWithExpectedSize(paramMap.size());
        for (Map.Entry<Long, String> entry : conditionMap.entrySet()) {
            if (PermRuleValidateUtil.isDecisionSetConditionEmpty(entry.getValue())) {
                continue;
            }
            PermRuleConditionInfo ruleConditionInfo = SerializationUtils.fromJsonString(entry.getValue(), PermRuleConditionInfo.class);
            List<PermConditionInfo> conditionList = ruleConditionInfo.getConditionList();
            for (PermConditionInfo permConditionInfo : conditionList) {
                String param = permConditionInfo.getParam();
                DynamicObject paramDyn = paramMap.get(param);
                if (paramDyn != null) {
                    String suitType = paramDyn.getString("ruleparam.datatype");
                    if (!"bd".equals(suitType) && !"org".equals(suitType)) {
                        continue;
                    }
                    String baseEntityNum;
                    if ("org".equals(suitType)) {
                        baseEntityNum = "haos_adminorghr";
                    } else {
                        baseEntityNum = paramDyn.getString("ruleparam.entitytype.number");
                    }
                    String fieldKey = paramDyn.getString("param_propkey");
                    fieldKey = getNewPropKey(fieldKey, entryNumMap);
                    String type = HisModelController.getInstance().entityInhRelation(baseEntityNum);
                    if (!EnumEntityTpl.COMMON_TPL.getNumber().equals(type)) {
                        // Keyed by the field path, so when two parameters share a path the entity
                        // written last is kept.
                        fieldBaseEntityMap.put(fieldKey, baseEntityNum);
                    }
                }
            }
        }
        if (!fieldBaseEntityMap.isEmpty()) {
            // Several fields can point to the same base entity, so their id sets are merged and
            // that entity is queried only once.
            Map<String, Set<Long>> fIdMap = Maps.newHashMapWithExpectedSize(10);
            for (Map.Entry<String, String> entry : fieldBaseEntityMap.entrySet()) {
                String[] filedSplit = entry.getKey().split("\\.");
                String baseEntityNum = entry.getValue();
                Set<Long> fidSet = Sets.newHashSetWithExpectedSize(bizDataMap.size());
                for (Map.Entry<Long, List<Map<String, Object>>> sonEntry : bizDataMap.entrySet()) {
                    addFId(fidSet, sonEntry.getValue(), filedSplit, 0);
                }
                Set<Long> allFidSet = fIdMap.get(baseEntityNum);
                if (allFidSet != null) {
                    allFidSet.addAll(fidSet);
                } else {
                    allFidSet = fidSet;
                }
                // Needed for a new entity, whose set has not been stored yet; for an existing one
                // it stores the same set again.
                fIdMap.put(baseEntityNum, allFidSet);

            }
            Map<String, Map<Long, Long>> baseEntityBoIdMap = Maps.newHashMapWithExpectedSize(fIdMap.size());
            for (Map.Entry<String, Set<Long>> entry : fIdMap.entrySet()) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entry.getKey());
                DynamicObject[] results = serviceHelper.queryOriginalArray("id,boid", new QFilter[]{
                    new QFilter("id", "in", entry.getValue())
                });
                // Maps each queried id to its boid and is used by the write-back pass below.
                Map<Long, Long> boIdMap = Arrays.stream(results).collect(Collectors.toMap(rs -> rs.getLong("id"), rs -> rs.getLong("boid")));
                baseEntityBoIdMap.put(entry.getKey(), boIdMap);
            }

            // Walks the same paths as the collection pass, so every id that was collected here
            // gets its boid looked up in the map of its own entity.
            for (Map.Entry<String, String> entry : fieldBaseEntityMap.entrySet()) {
                String[] filedSplit = entry.getKey().split("\\.");
                String baseEntityNum = entry.getValue();
                Map<Long, Long> boIdMap = baseEntityBoIdMap.get(baseEntityNum);

                for (Map.Entry<Long, List<Map<String, Object>>> sonEntry : bizDataMap.entrySet()) {
                    fillBoId(boIdMap, sonEntry.getValue(), filedSplit, 0);
                }
            }
        }
    }

    /**
     * Goes down the dotted path one segment at a time. A List value is a collection of rows or of
     * selected values, and a Map value is a single referenced object. At the last segment it adds
     * the "id" of each map with no "boid". Only the first row is checked for the key, so the rows
     * of one list are taken to share one shape.
     */
    private void addFId(Set<Long> fidSet, List<Map<String, Object>> bizDataMap, String[] filedSplit, int index) {
        String propKey = filedSplit[index];
        if (CollectionUtils.isEmpty(bizDataMap) || !bizDataMap.get(0).containsKey(propKey)) {
            return;
        }
        for (Map<String, Object> bizData : bizDataMap) {
            Object bizValue = bizData.get(propKey);
            if (bizValue instanceof List) {
                List<Map<String, Object>> list = (List<Map<String, Object>>) bizValue;
                if (index == filedSplit.length - 1) {
                    for (Map<String, Object> map : list) {
                        Object boId = map.get("boid");
                        if (boId == null) {
                            // Ids are cast to Long, so a value of another numeric type throws
                            // ClassCastException.
                            fidSet.add((Long) map.get("id"));
                        }
                    }
                } else {
                    addFId(fidSet, list, filedSplit, index + 1);
                }
            } else if (bizValue instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) bizValue;
                if (index == filedSplit.length - 1) {
                    Object boId = map.get("boid");
                    if (boId == null) {
                        fidSet.add((Long) map.get("id"));
                    }
                } else {
                    // A single object is wrapped in a one-item list so the same list-based
                    // recursion handles the next segment.
                    addFId(fidSet, Lists.newArrayList(map), filedSplit, index + 1);
                }
            }
        }
    }

    /**
     * Uses the same path walk and first-row check as addFId. An id that the query did not return
     * still gets a "boid" key, with the value null, and addOrgId then falls back to "id" for that
     * map.
     */
    private void fillBoId(Map<Long, Long> boIdMap, List<Map<String, Object>> bizDataMap, String[] filedSplit, int index) {
        String propKey = filedSplit[index];
        if (CollectionUtils.isEmpty(bizDataMap) || !bizDataMap.get(0).containsKey(propKey)) {
            return;
        }
        for (Map<String, Object> bizData : bizDataMap) {
            Object bizValue = bizData.get(propKey);
            if (bizValue instanceof List) {
                List<Map<String, Object>> list = (List<Map<String, Object>>) bizValue;
                if (index == filedSplit.length - 1) {
                    for (Map<String, Object> map : list) {
                        Object boId = map.get("boid");
                        if (boId == null) {
                            map.put("boid", boIdMap.get(map.get("id")));
                        }
                    }
                } else {
                    fillBoId(boIdMap, list, filedSplit, index + 1);
                }
            } else if (bizValue instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) bizValue;
                if (index == filedSplit.length - 1) {
                    Object boId = map.get("boid");
                    if (boId == null) {
                        map.put("boid", boIdMap.get(map.get("id")));
                    }
                } else {
                    fillBoId(boIdMap, Lists.newArrayList(map), filedSplit, index + 1);
                }
            }
        }
    }

    /**
     * 查询组织长编码
     *
     * @param conditionMap
     * @param paramMap
     * @param bizDataMap
     * @param entryNumMap
     */
    private void replaceOrgLongNum(Map<Long, String> conditionMap, Map<String, DynamicObject> paramMap, Map<Long, List<Map<String, Object>>> bizDataMap, Map<String, List<String>> entryNumMap) {
        Set<Long> orgIdSet = Sets.newHashSetWithExpectedSize(10);
        Set<String> fieldKeySet = Sets.newHashSetWithExpectedSize(paramMap.size());
        for (Map.Entry<Long, String> entry : conditionMap.entrySet()) {
            if (PermRuleValidateUtil.isDecisionSetConditionEmpty(entry.getValue())) {
                continue;
            }
            PermRuleConditionInfo ruleConditionInfo = SerializationUtils.fromJsonString(entry.getValue(), PermRuleConditionInfo.class);
            List<PermConditionInfo> conditionList = ruleConditionInfo.getConditionList();
            for (PermConditionInfo permConditionInfo : conditionList) {
                String param = permConditionInfo.getParam();
                DynamicObject paramDyn = paramMap.get(param);
                if (paramDyn != null) {
                    String operators = permConditionInfo.getOperators();
                    if ("containsub".equals(operators)) {
                        String[] split = permConditionInfo.getValue().split(",");
                        for (String s : split) {
                            // Each part must be a plain decimal id, since Long.parseLong throws
                            // NumberFormatException on spaces or other text.
                            orgIdSet.add(Long.parseLong(s));
                        }
                        // The rewritten path is kept so that the org values in the business data
                        // along it can be collected and later converted too.
                        String fieldKey = paramDyn.getString("param_propkey");
                        fieldKey = getNewPropKey(fieldKey, entryNumMap);
                        fieldKeySet.add(fieldKey);
                    }
                }
            }
        }
        if (!fieldKeySet.isEmpty()) {
            for (String fieldKey : fieldKeySet) {
                String[] filedSplit = fieldKey.split("\\.");
                for (Map.Entry<Long, List<Map<String, Object>>> entry : bizDataMap.entrySet()) {
                    addOrgId(orgIdSet, entry.getValue(), filedSplit, 0);
                }
            }
        }
        // Called even when no ids were collected. It passes the current date and true, and the
        // result is read as a map keyed by the org id's string form, where each value holds a
        // "longnumber".
        Map<String, Map<String, Object>> results = (Map<String, Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos", "IHAOSBatchAdminOrgStructQueryService", "adminOrgStructQuery",
            new Object[]{Lists.newArrayList(orgIdSet), new Date(), true}
        );

        for (Map.Entry<Long, String> entry : conditionMap.entrySet()) {
            // This pass skips only empty strings and serializes every other condition back into
            // conditionMap, including those without "containsub".
            if (HRStringUtils.isEmpty(entry.getValue())) {
                continue;
            }
            PermRuleConditionInfo ruleConditionInfo = SerializationUtils.fromJsonString(entry.getValue(), PermRuleConditionInfo.class);
            List<PermConditionInfo> conditionList = ruleConditionInfo.getConditionList();
            for (PermConditionInfo permConditionInfo : conditionList) {
                String param = permConditionInfo.getParam();
                DynamicObject paramDyn = paramMap.get(param);
                if (paramDyn != null) {
                    String operators = permConditionInfo.getOperators();
                    if ("containsub".equals(operators)) {
                        // The value "100,200" becomes the long numbers of orgs 100 and 200 joined
                        // by a comma, in the same order.
                        String[] split = permConditionInfo.getValue().split(",");
                        List<String> appendList = Lists.newArrayListWithExpectedSize(split.length);
                        for (String s : split) {
                            Map<String, Object> map = results.get(s);
                            appendList.add((String) map.get("longnumber"));
                        }
                        permConditionInfo.setValue(String.join(",", appendList));
                    }
                }
            }
            conditionMap.put(entry.getKey(), SerializationUtils.toJsonString(ruleConditionInfo));
        }
        if (!fieldKeySet.isEmpty()) {
            for (String fieldKey : fieldKeySet) {
                String[] filedSplit = fieldKey.split("\\.");
                for (Map.Entry<Long, List<Map<String, Object>>> entry : bizDataMap.entrySet()) {
                    // Writes a "longnumber" next to each org id in the data, after the ids have
                    // been used for the query above.
                    replaceOrgId(results, entry.getValue(), filedSplit, 0);
                }
            }
        }
    }

    /**
     * Runs every extension plugin of IPermRuleMatchPlugin through HRPluginProxy.callReplace with
     * the same, already changed, ruleMatchBO. For an entry found in both results, match is ANDed
     * and the messages are joined: own (false,"A不满足") with extension (true,"B") gives
     * (false,"A不满足;B"), and own (true,"") with extension (false,"X") gives (false,"X").
     */
    private void handResultsByExt(Map<Long, Map<Long, RuleMatchResponseBO>> matchResultsMap, RuleMatchBO ruleMatchBO) {
        HRPluginProxy<IPermRuleMatchPlugin> proxy = new HRPluginProxy<>(this, IPermRuleMatchPlugin.class,
            "kd.hr.hbp.business.extpoint.permission.dyna.IPermRuleMatchPlugin", null);
        List<Map<Long, Map<Long, RuleMatchResponseBO>>> extResults = proxy.callReplace(plugin -> plugin.matchRule(ruleMatchBO));
        LOGGER.info("PermRuleMatchService_handResultsByExt,ext:{}", extResults);
        for (Map<Long, Map<Long, RuleMatchResponseBO>> extResult : extResults) {
            for (Map.Entry<Long, Map<Long, RuleMatchResponseBO>> entry : extResult.entrySet()) {
                if (!CollectionUtils.isEmpty(entry.getValue())) {
                    Long schemeId = entry.getKey();
                    Map<Long, RuleMatchResponseBO> ruleMatchResponseBOMap = matchResultsMap.get(schemeId);
                    for (Map.Entry<Long, RuleMatchResponseBO> ruleMatchResponseBOEntry : entry.getValue().entrySet()) {
                        Long bizId = ruleMatchResponseBOEntry.getKey();
                        RuleMatchResponseBO extValue = ruleMatchResponseBOEntry.getValue();
                        // Business data keys that only an extension returns are ignored when the
                        // condition key already has results.
                        if (ruleMatchResponseBOMap != null && extValue != null) {
                            RuleMatchResponseBO ruleMatchResponseBO = ruleMatchResponseBOMap.get(bizId);
                            if (ruleMatchResponseBO != null) {
                                ruleMatchResponseBO.setMatch(extValue.isMatch() && ruleMatchResponseBO.isMatch());
                                String msg = ruleMatchResponseBO.getMsg();
                                if (!HRStringUtils.isEmpty(msg)) {
                                    ruleMatchResponseBO.setMsg(msg + ";" + extValue.getMsg());
                                } else {
                                    ruleMatchResponseBO.setMsg(extValue.getMsg());
                                }
                            }
                        }
                    }
                    // A condition key that only an extension returns is added with that
                    // extension's whole inner map.
                    if (ruleMatchResponseBOMap == null) {
                        ruleMatchResponseBOMap = entry.getValue();
                    }
                    matchResultsMap.put(schemeId, ruleMatchResponseBOMap);
                }
            }
        }
    }

    /**
     * 加载实体字段
     *
     * @param entityNum 实体标识
     * @return
     */
    private Map<String, List<String>> loadMetaField(String entityNum) {
        // Returns a map from each property name to the names of the entries that hold a property
        // with that name. It covers all fields of the data source entity, the properties of
        // referenced base data and the properties of nested entries.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        Map<String, List<String>> entryNumMap = Maps.newHashMapWithExpectedSize(allFields.size());
        for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
            IDataEntityProperty value = entry.getValue();
            addEntryKey(value, entryNumMap);
        }
        return entryNumMap;
    }

    /**
     * 递归找到单据分录属性,并写入分录编号
     *
     * @param property    属性
     * @param entryNumMap
     */
    private void addEntryKey(IDataEntityProperty property, Map<String, List<String>> entryNumMap) {

        // A property whose parent is an entry type adds the entry's name to the list for its name,
        // so a name used in two entries gets both entry names in the order they are visited.
        if (property.getParent() instanceof EntryType) {
            List<String> entryNumList = entryNumMap.getOrDefault(property.getName(), Lists.newArrayListWithExpectedSize(3));
            entryNumList.add(property.getParent().getName());
            entryNumMap.put(property.getName(), entryNumList);
        }
        // Goes into the properties of base data and entry types, so entries reached through them
        // are recorded as well.
        if (property instanceof BasedataProp) {
            IDataEntityType complexType = ((BasedataProp) property).getComplexType();
            DataEntityPropertyCollection properties = complexType.getProperties();
            for (IDataEntityProperty sonProperty : properties) {
                addEntryKey(sonProperty, entryNumMap);
            }
        } else if (property instanceof EntryProp) {
            DynamicObjectType dynamicObjectType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
            DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
            for (IDataEntityProperty sonProperty : properties) {
                addEntryKey(sonProperty, entryNumMap);
            }
        }
    }

    /**
     * 组合分录编号与字段
     *
     * @param oldKey      旧propKey
     * @param entryNumMap
     * @return
     */
    private String getNewPropKey(String oldKey, Map<String, List<String>> entryNumMap) {
        // Puts an entry name before each path segment that lives in an entry. If "org" is listed
        // under entry "entryentity", the key "org" becomes "entryentity.org". A segment that has
        // no list, or whose list is used up, is kept without a prefix.
        String[] split = oldKey.split("\\.");
        List<String> keyList = Lists.newArrayListWithExpectedSize(split.length);
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(entryNumMap.size());
        for (String propKey : split) {
            List<String> entryNumList = entryNumMap.get(propKey);
            // The counter is local to this call, so each call starts again from the first entry
            // name of every list.
            Integer count = countMap.get(propKey) == null ? 0 : countMap.get(propKey);
            if (!CollectionUtils.isEmpty(entryNumList)) {
                // When the same field name repeats in one path, each later use takes the next
                // entry name of the list, which is shared by every call and left as it is.
                if (count < entryNumList.size()) {
                    keyList.add(entryNumList.get(count));
                    countMap.put(propKey, ++count);
                }
            }
            keyList.add(propKey);
        }
        return String.join(".", keyList);
    }

    /**
     * A single org's id is taken from "boid" when present, otherwise "id", which is why fillBoId
     * must run first; a multi-select org's from "fbasedataid_id". A non-Long value fails the cast.
     */
    private void addOrgId(Set<Long> orgIdSet, List<Map<String, Object>> bizDataMap, String[] filedSplit, int index) {
        String propKey = filedSplit[index];
        // An empty list, or a first row without the segment, ends this branch quietly, which skips
        // data that does not have the field.
        if (CollectionUtils.isEmpty(bizDataMap) || !bizDataMap.get(0).containsKey(propKey)) {
            return;
        }
        for (Map<String, Object> bizData : bizDataMap) {
            Object bizValue = bizData.get(propKey);
            if (bizValue instanceof List) {
                List<Map<String, Object>> list = (List<Map<String, Object>>) bizValue;
                if (index == filedSplit.length - 1) {
                    for (Map<String, Object> map : list) {
                        // Values of a multi-select field are read from "fbasedataid_id" and cast
                        // to Long.
                        orgIdSet.add((Long) map.get("fbasedataid_id"));
                    }
                } else {
                    addOrgId(orgIdSet, list, filedSplit, index + 1);
                }
            } else if (bizValue instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) bizValue;
                if (index == filedSplit.length - 1) {
                    Object id = map.get("boid");
                    id = id == null ? map.get("id") : id;
                    orgIdSet.add((Long) id);
                } else {
                    addOrgId(orgIdSet, Lists.newArrayList(map), filedSplit, index + 1);
                }
            }

        }
    }

    /**
     * Writes "longnumber" into each org map at the end of the path, using the same boid-then-id
     * rule and the "fbasedataid_id" key that addOrgId used, so each lookup uses the string form of
     * an id that was sent in the query.
     */
    private void replaceOrgId(Map<String, Map<String, Object>> results, List<Map<String, Object>> bizDataMap, String[] filedSplit, int index) {
        String propKey = filedSplit[index];
        if (CollectionUtils.isEmpty(bizDataMap) || !bizDataMap.get(0).containsKey(propKey)) {
            return;
        }
        for (Map<String, Object> bizData : bizDataMap) {
            Object bizValue = bizData.get(propKey);
            if (bizValue instanceof List) {
                List<Map<String, Object>> list = (List<Map<String, Object>>) bizValue;
                if (index == filedSplit.length - 1) {
                    for (Map<String, Object> map : list) {
                        // The id is turned into a string because the query result is keyed by the
                        // string form of each org id.
                        Map<String, Object> orgMap = results.get(map.get("fbasedataid_id").toString());
                        map.put("longnumber", orgMap.get("longnumber"));
                    }
                } else {
                    replaceOrgId(results, list, filedSplit, index + 1);
                }
            } else if (bizValue instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) bizValue;
                if (index == filedSplit.length - 1) {
                    Object id = map.get("boid");
                    id = id == null ? map.get("id") : id;
                    Map<String, Object> orgMap = results.get(id.toString());
                    map.put("longnumber", orgMap.get("longnumber"));
                } else {
                    replaceOrgId(results, Lists.newArrayList(map), filedSplit, index + 1);
                }
            }
        }
    }
}
