/*
 * Works out which organization-team structure projects apply to a form property when data
 * permissions are checked. Property settings go to the "haos" IHAOSStructProjectService through
 * HRMServiceHelper.invokeHRMPService, and the configs that come back are unpacked into structure
 * project ids. The haos_structproject entity is then read for each project's relied-on project and
 * root organization. setStructProjectConfig does this in one batch for every orgteam rule of an
 * entity and stores the maps on each RoleRuleInfo, while resetStructProjectParam narrows the
 * project ids held in a caller's custom parameter map.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.PermCheckService;
import kd.hr.hrcs.bussiness.service.perm.check.helper.DynamicFormHelper;
import kd.hr.hrcs.bussiness.service.perm.check.helper.EntityPropParser;
import kd.hr.hrcs.common.constants.MethodSource;
import kd.hr.hrcs.common.constants.perm.PermOrgConst;
import kd.hr.hrcs.common.model.RoleRuleInfo;

public class OrgTeamStructProjectServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(OrgTeamStructProjectServiceHelper.class);

    /**
     * 纯文本-查询结构项目过程调用接口
     */
    public static List<Map<String, Object>> queryStructProConfig(String entityNumber, String propKey,
                                                                 Map<String, Object> customParam) {
        // Passes a null base data number, so the request carries no baseDataType key.
        return queryStructProConfig(entityNumber, propKey, null, customParam);
    }

    /**
     * 基础资料-查询结构项目过程调用接口
     */
    public static List<Map<String, Object>> queryStructProConfig(String entityNumber, String propKey, String propBdNumber,
                                                                 Map<String, Object> customParam) {
        // The request maps the entity number to a property map whose values are one-element lists,
        // the same shape batchQueryStructProConfig sends; baseDataType is added only when the base
        // data number is non-empty.
        long start = System.currentTimeMillis();
        Map<String, Object> propMap = Maps.newHashMapWithExpectedSize(1);
        propMap.put("propkey", Lists.newArrayList(propKey));
        if (HRStringUtils.isNotEmpty(propBdNumber)) {
            propMap.put("baseDataType", Lists.newArrayList(propBdNumber));
        }

        // 是否查询全协作区结构项目
        if (customParam.containsKey("needToAllAreasStructProject")) {
            // The flag value is copied unchanged and only when the caller set the key; customParam
            // must not be null, since containsKey is called on it.
            propMap.put("needToAllAreasStructProject",
                    customParam.get("needToAllAreasStructProject"));
        }

        Map<String, Map<String, Object>> structConfigParam = Maps.newHashMapWithExpectedSize(1);
        structConfigParam.put(entityNumber, propMap);
        // The remote result is cast unchecked to a list of maps; callers later read each map's
        // "structproject", "entitytype" and "propkey" entries.
        List<Map<String, Object>> viewUseConfig = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService(
                "haos",
                "IHAOSStructProjectService",
                "batchQueryStructProConfig", new Object[]{structConfigParam});
        LOGGER.info("OrgTeamStructProjectServiceHelper {} result,cost_mills:{},param:entityNumber={},propKey={},propBdNumber={},return:{}",
                "queryStructProConfig", System.currentTimeMillis() - start, entityNumber, propKey, propBdNumber, viewUseConfig);
        return viewUseConfig;
    }

    public static List<Map<String, Object>> batchQueryStructProConfig(Map<String, Map<String, List<String>>> structConfigParam) {
        long start = System.currentTimeMillis();
        // An empty request map returns an empty list without calling the remote service.
        if (CollectionUtils.isEmpty(structConfigParam)) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        List<Map<String, Object>> viewUseConfig = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService(
                "haos",
                "IHAOSStructProjectService",
                "batchQueryStructProConfig", new Object[]{structConfigParam});
        LOGGER.info("OrgTeamStructProjectServiceHelper {} result,cost_mills:{},param:{}, return:{}",
                "batchQueryStructProConfig", System.currentTimeMillis() - start, structConfigParam, viewUseConfig);
        return viewUseConfig;
    }

    /**
     * Maps each found project id to its root organization id; ids with no matching row are absent
     * from the result rather than mapped to 0. The list must not be null, because its size is
     * read.
     */
    public static Map<Long, Long> queryStructRootOrg(List<Long> structFromParam) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_structproject");
        DynamicObjectCollection coll = helper.queryOriginalCollection("id,rootorg.id", new QFilter[]{new QFilter("id", "in", structFromParam)});
        Map<Long, Long> structRootMap = Maps.newHashMapWithExpectedSize(structFromParam.size());
        for (DynamicObject dyna : coll) {
            structRootMap.put(dyna.getLong("id"), dyna.getLong("rootorg.id"));
        }
        return structRootMap;
    }

    /**
     * Flattens the "structproject" lists of all configs into one id list and skips entries without
     * an id; duplicates across configs are kept, and each config must carry a "structproject"
     * list.
     */
    private static List<Long> parseStructListFromMap(List<Map<String, Object>> structProConfigs) {
        List<Long> structFromHaos = Lists.newArrayListWithExpectedSize(16);
        for (Map<String, Object> structProConfig : structProConfigs) {
            List<Map<String, Object>> structProjectMaps = (List<Map<String, Object>>) structProConfig.get("structproject");
            for (Map<String, Object> singleStructProject : structProjectMaps) {
                Long structProjectId = (Long) singleStructProject.get("id");
                if (structProjectId == null) {
                    continue;
                }
                structFromHaos.add(structProjectId);
            }
        }
        return structFromHaos;
    }

    /**
     * 从HAOS获得可以用的结构项目
     */
    public static List<Long> queryStructIdsFromHaos(String entityNumber, String propKey, Map<String, Object> customParam) {
        List<Map<String, Object>> structProConfigs = null;
        // A property with no base data type is queried as plain text; otherwise the type is first
        // passed through parseCascadePropEntity, so a dotted key asks about the entity of its
        // second segment.
        String propBdNumber = DynamicFormHelper.getPropTypeFromDynamicForm(entityNumber, propKey);
        if (HRStringUtils.isEmpty(propBdNumber)) {
            structProConfigs = queryStructProConfig(entityNumber, propKey, customParam);
        } else {
            propBdNumber = parseCascadePropEntity(propKey, propBdNumber);
            structProConfigs = queryStructProConfig(entityNumber, propKey, propBdNumber, customParam);
        }
        return parseStructListFromMap(structProConfigs);
    }

    /**
     * Uses an empty custom parameter map, so needToAllAreasStructProject is never sent on this
     * path.
     */
    public static Map<Long, Long> queryStructDependMapFromHaos(String entityNumber, String propKey) {
        List<Long> structIds = queryStructIdsFromHaos(entityNumber, propKey, Maps.newHashMap());
        return queryDependStructProject(structIds);
    }

    /**
     * 处理关联维度授权的特殊情况
     */
    private static String parseCascadePropEntity(String propKey, String entityNumber) {
        // For a key such as "org.parent", the split gives ["org", "parent"] and the base entity of
        // "parent" is looked up within the given entity; only the second segment is used, and a
        // key without a dot returns the entity number unchanged.
        if (propKey.contains(".")) {
            String[] propKeyArr = propKey.split("\\.");
            return EntityPropParser.getBaseEntityId(entityNumber, propKeyArr[1]);
        }
        return entityNumber;
    }

    /**
     * Works in two passes over the same rules: the first gathers the property keys of orgteam
     * rules into one batch request, the second matches the returned configs back to each rule by
     * entity and property key.
     */
    public static void setStructProjectConfig(String entityNumber, Map<String, List<RoleRuleInfo>> colmDimRelatMap, Map<String, Object> customParam) {
        Map<String, Map<String, List<String>>> structConfigParam =
                Maps.newHashMapWithExpectedSize(16);
        Map<String, List<String>> entityPropKeyMap =
                Maps.newHashMapWithExpectedSize(16);
        structConfigParam.put(entityNumber, entityPropKeyMap);
        Map<String, String> dynaFormPropEntityNumberMap = DynamicFormHelper.getMultiPropEnityNumber(entityNumber);
        // Replaces each property's base entity with its cascade-resolved entity; only values of
        // existing keys change, so iterating over the entry set while writing stays valid.
        for (Map.Entry<String, String> entry : dynaFormPropEntityNumberMap.entrySet()) {
            String dealedEntityNumber = parseCascadePropEntity(entry.getKey(), entry.getValue());
            dynaFormPropEntityNumberMap.put(entry.getKey(), dealedEntityNumber);
        }

        for (Map.Entry<String, List<RoleRuleInfo>> entry : colmDimRelatMap.entrySet()) {
            List<RoleRuleInfo> colmDimRelats = entry.getValue();
            for (RoleRuleInfo colmDimRelat : colmDimRelats) {
                if (!HRStringUtils.equals(colmDimRelat.getDimensionType(), "orgteam")) {
                    continue;
                }
                // getOrDefault followed by put keeps one growing list per key. baseDataType is
                // filled only when the form map has entries, and it gets null for a property key
                // the form map lacks.
                List<String> propKeys = entityPropKeyMap.getOrDefault("propkey", Lists.newArrayListWithExpectedSize(16));
                propKeys.add(colmDimRelat.getPropkey());
                entityPropKeyMap.put("propkey", propKeys);

                if (!CollectionUtils.isEmpty(dynaFormPropEntityNumberMap)) {
                    List<String> propBdNumbers = entityPropKeyMap.getOrDefault("baseDataType", Lists.newArrayListWithExpectedSize(16));
                    propBdNumbers.add(dynaFormPropEntityNumberMap.get(colmDimRelat.getPropkey()));
                    entityPropKeyMap.put("baseDataType", propBdNumbers);
                }
            }
        }

        // With no orgteam rule there is nothing to ask, so the rules are left untouched and no
        // remote call is made.
        if (CollectionUtils.isEmpty(entityPropKeyMap.get("propkey"))) {
            LOGGER.info("OrgTeamStructProjectServiceHelper batchQueryStructProConfig propKeys is empty. No need to invoke.");
            return;
        }

        List<Map<String, Object>> structConfigList = batchQueryStructProConfig(structConfigParam);
        // All structure projects are loaded once here, so each rule's projects are resolved from
        // memory instead of by one query per id.
        Map<Long, DynamicObject> allStructProjectMap = queryStructProjectInfo();

        // This pass visits every rule; a rule is skipped only when no returned config matches its
        // entity and property key.
        for (Map.Entry<String, List<RoleRuleInfo>> entry : colmDimRelatMap.entrySet()) {
            List<RoleRuleInfo> colmDimRelats = entry.getValue();
            for (RoleRuleInfo colmDimRelat : colmDimRelats) {
                // Matching uses the rule's own entity number, not the entityNumber argument.
                Map<String, Object> structConfig = pickColmStructConfig(colmDimRelat.getEntityNum(), colmDimRelat.getPropkey(), structConfigList);
                if (structConfig == null || structConfig.size() == 0) {
                    continue;
                }
                Map<Long, Long> structProjectMap = Maps.newLinkedHashMapWithExpectedSize(16);
                Map<Long, Long> structRootOrgMap = Maps.newLinkedHashMapWithExpectedSize(16);
                List<Map<String, Object>> structProjectMaps = (List<Map<String, Object>>) structConfig.get("structproject");
                for (Map<String, Object> singleStructProject : structProjectMaps) {
                    Long structProjectId = (Long) singleStructProject.get("id");
                    if (structProjectId == null) {
                        continue;
                    }
                    // A null list from the custom parameters means no restriction; a non-null list
                    // keeps only the ids it contains, so an empty list drops every project.
                    List<Long> structFromParam = PermCheckService.getStructProjectIdsFromCustomParam(customParam, colmDimRelat.getPropkey());
                    if (structFromParam == null || (structFromParam != null && structFromParam.contains(structProjectId))) {
                        Long dependId = pickDependStructId(allStructProjectMap, structProjectId);
                        structProjectMap.put(structProjectId, dependId);

                        // The root organization comes from the relied-on project when one exists.
                        // For example, if project 5 relies on project 3 with root organization
                        // 100, the maps become {5:3} and {5:100}; with a dependency of 0 or null,
                        // project 5's own root organization is used.
                        if (dependId == null || Objects.equals(dependId, 0L)) {
                            structRootOrgMap.put(structProjectId, pickRootOrgId(allStructProjectMap, structProjectId));
                        } else {
                            structRootOrgMap.put(structProjectId, pickRootOrgId(allStructProjectMap, dependId));
                        }
                    }
                }
                // Both maps are set even when empty, which replaces any earlier value on the rule.
                colmDimRelat.setStructProjectMap(structProjectMap);
                colmDimRelat.setStructRootMap(structRootOrgMap);
            }
        }
    }

    /**
     * Returns the first config whose entitytype and propkey both match, or null when none does.
     */
    private static Map<String, Object> pickColmStructConfig(String entity, String propKey, List<Map<String, Object>> structConfigList) {
        for (Map<String, Object> structConfig : structConfigList) {
            if (HRStringUtils.equals((String) structConfig.get("entitytype"), entity)
                    && HRStringUtils.equals((String) structConfig.get("propkey"), propKey)) {
                return structConfig;
            }
        }
        return null;
    }

    /**
     * An empty filter array reads every row of haos_structproject, and the result is keyed by
     * project id.
     */
    private static Map<Long, DynamicObject> queryStructProjectInfo() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_structproject");
        DynamicObjectCollection structDynaColl = helper.queryOriginalCollection("id,relyonstructproject.id,rootorg.id",
                new QFilter[]{});
        Map<Long, DynamicObject> result = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject structDyna : structDynaColl) {
            result.put(structDyna.getLong("id"), structDyna);
        }
        return result;
    }

    /**
     * 查询结构项目依赖的上一级结构项目信息
     */
    public static Map<Long, Long> queryDependStructProject(List<Long> structProjectList) {
        // An empty list returns an empty map without querying; otherwise each listed id maps to
        // its relied-on project id as resolved by pickDependStructId.
        if (CollectionUtils.isEmpty(structProjectList)) {
            return Maps.newHashMapWithExpectedSize(0);
        }

        Map<Long, DynamicObject> allStructInfoMap = queryStructProjectInfo();
        Map<Long, Long> result = Maps.newHashMapWithExpectedSize(16);
        for (Long structId : structProjectList) {
            result.put(structId, pickDependStructId(allStructInfoMap, structId));
        }
        return result;
    }

    private static Long pickDependStructId(Map<Long, DynamicObject> allStructInfoMap, Long structId) {
        // Defaults to 0 for an id not in the map, so callers treat 0 as "no dependency".
        Long dependId = 0L;
        DynamicObject structDyna = allStructInfoMap.get(structId);
        if (structDyna != null) {
            dependId = structDyna.getLong("relyonstructproject.id");
        }
        return dependId;
    }

    private static Long pickRootOrgId(Map<Long, DynamicObject> allStructInfoMap, Long structId) {
        // Defaults to 0 for an id not in the map.
        Long rootOrgId = 0L;
        DynamicObject structDyna = allStructInfoMap.get(structId);
        if (structDyna != null) {
            rootOrgId = structDyna.getLong("rootorg.id");
        }
        return rootOrgId;
    }

    /**
     * Returns the ids of all structure projects whose otclassify equals the given id, in query
     * order.
     */
    public static List<Long> queryStructProjectByClassify(Long otClassifyId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_structproject");
        DynamicObjectCollection structDynaColl = helper.queryOriginalCollection("id",
                new QFilter[]{new QFilter("otclassify", "=", otClassifyId)});
        List<Long> result = Lists.newArrayListWithExpectedSize(16);
        for (DynamicObject structDyna : structDynaColl) {
            result.add(structDyna.getLong("id"));
        }
        return result;
    }

    public static void resetStructProjectParam(Map<String, Object> customParam, String entityNumber, String propKey, String methodSource) {
        // Starts from the ids in the custom parameters, or from all admin-function classified
        // projects when none are given, then keeps only the ids HAOS allows for the property.
        // Example: parameter ids [1, 2, 3] and HAOS ids [2, 3, 4] leave [2, 3]. Both branches
        // build a new list, so retainAll does not change the caller's original list.
        List<Long> structFromParam = PermCheckService.getStructProjectIdsFromCustomParam(customParam, propKey);
        if (CollectionUtils.isEmpty(structFromParam)) {
            structFromParam = queryStructProjectByClassify(PermOrgConst.OT_CLASSIFY_ADMIN_FUNC_ID);
        } else {
            structFromParam = convertToLongList(structFromParam);
        }

        // The cascade full key is used only for the HAOS query; the result is stored under the
        // short property key.
        String cascadeFullPropKey = queryCascadeFullPropKey(entityNumber, propKey, methodSource);
        List<Long> structFromHaos = queryStructIdsFromHaos(entityNumber, cascadeFullPropKey, Maps.newHashMap());
        structFromParam.retainAll(structFromHaos);
        customParam.put("hr_dataperm_structprojectid_prop_" + propKey, structFromParam);
    }

    public static String queryCascadeFullPropKey(String entityNumber, String propKey, String methodSource) {
        // Reads the entity-control entries for the entity; when there are none the key is returned
        // as given.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_entityctrl");
        DynamicObjectCollection dimPropRelatColl = helper.queryOriginalCollection("entryentity.dimension.datasource,entryentity.propkey,entryentity.authrange",
                new QFilter[]{new QFilter("entitytype.id", "=", entityNumber)});
        if (dimPropRelatColl == null || dimPropRelatColl.size() == 0) {
            return propKey;
        }
        for (DynamicObject dyna : dimPropRelatColl) {
            // Entries whose dimension data source is not orgteam are skipped.
            if (!HRStringUtils.equals(dyna.getString("entryentity.dimension.datasource"), "orgteam")) {
                continue;
            }
            String authRange = dyna.getString("entryentity.authrange");
            String propKeyInDb = dyna.getString("entryentity.propkey");
            // Only a stored key starting with "propKey." qualifies; the
            // first orgteam entry whose auth range is all, or equals methodSource, is returned.
            if (propKeyInDb.startsWith(propKey + ".")) {
                if (HRStringUtils.equals(authRange, MethodSource.METHOD_ALL.getCode())
                        || HRStringUtils.equals(authRange, methodSource)) {
                    return propKeyInDb;
                }
            }
        }
        // Falls back to the given key when no orgteam entry qualifies.
        return propKey;
    }

    /**
     * Integers are widened, Longs are kept, and any other element is logged and dropped, so the
     * result can be shorter than the input; for example [1, 2L, "3"] gives [1L, 2L].
     */
    private static List<Long> convertToLongList(List list) {
        List<Long> structFromParam = Lists.newArrayListWithExpectedSize(list.size());
        for (Object structId : list) {
            if (structId instanceof Integer) {
                structFromParam.add(((Integer) structId).longValue());
            } else if (structId instanceof Long) {
                structFromParam.add((Long) structId);
            } else {
                LOGGER.error("convertToLongList error. structId:{}", structId);
            }
        }
        return structFromParam;
    }
}
