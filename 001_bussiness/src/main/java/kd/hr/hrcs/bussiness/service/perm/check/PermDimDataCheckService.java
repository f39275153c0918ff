/*
 * Turns a user's role rules into data filters. Both public entry points resolve the function id,
 * load the roles' dimension rules from cache and drop rules whose authrange does not apply.
 * assembleDimQFilter then loads role and user value groups, resolves dynamic conditions, and for
 * each relation uses the role's groups, the user's own groups, or their AND. groupsQFilter builds
 * each rule's filter with a handler chosen by dimension type. Org-team rules need their struct
 * project config set before any handler runs.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.google.common.collect.Maps;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DataRangeServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.dyna.DynaCondConverter;
import kd.hr.hrcs.bussiness.service.perm.check.handler.AbstractDimQFilterHandler;
import kd.hr.hrcs.bussiness.service.perm.check.handler.BuDimHandler;
import kd.hr.hrcs.bussiness.service.perm.check.handler.CommonTreeDimHandler;
import kd.hr.hrcs.bussiness.service.perm.check.handler.DefDimHandler;
import kd.hr.hrcs.bussiness.service.perm.check.handler.IDimQFilterHandler;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRBaseOrgStructureServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.check.helper.OrgOptimLongNumberHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.OrgTeamStructProjectServiceHelper;
import kd.hr.hrcs.common.constants.MethodSource;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.DimValueGroup;
import kd.hr.hrcs.common.model.RoleRuleInfo;
import kd.hr.hrcs.common.model.UserRoleInfo;
import kd.hr.hrcs.common.util.LoggerStrUtil;

/**
 * Builds the dimension filters of a user, one per user-role relation (keyed by relation id). A relation without
 * an entry is not restricted by dimensions. Within a value group the dimensions are ANDed, and the groups are ORed.
 */
public class PermDimDataCheckService {

    private static final Log LOGGER = LogFactory.getLog(PermDimDataCheckService.class);

    /** The authrange code of list (entity) checks. */
    private static final String METHOD_LIST = "list";

    /**
     * An orgteam rule triggers the struct project setup and selects OrgTeamDimHandler.
     */
    private static final String ORG_TEAM = "orgteam";

    /** The dimension filters on the entity's own fields. */
    public static Map<Long, QFilter> assembleUserDimValueQFilter(Long userId, String appId, String entityNumber,
                                                                 List<UserRoleInfo> userRoleInfoList, Map<String, Object> customParam) {
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNumber);
        Set<String> roleIds = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        // The rule map is keyed by role id, which is how the per-relation loop looks rules up.
        Map<String, List<RoleRuleInfo>> roleDimPropRelat = DimServiceWithCache.getRoleDimPropRelatWithCache(roleIds, appId, entityNumber, funcId, null);
        filterDimAuthRange(roleDimPropRelat, METHOD_LIST);
        // Filters target each rule's own field path on the entity.
        return assembleDimQFilter(userId, userRoleInfoList, funcId, roleDimPropRelat, entityNumber, RoleRuleInfo::getPropkey,
                METHOD_LIST, customParam);
    }

    /**
     * The dimension filters on the base data offered by a field (F7). A rule on the field itself limits the offered
     * ids; a rule on a path through the field ("org.company") limits the offered rows by that path's rest.
     */
    public static Map<Long, QFilter> assembleUserF7DimValueQFilter(Long userId, String appId, String parentEntityNumber, String propKey,
                                                                   String propFullKey, List<UserRoleInfo> userRoleInfoList, String permItemId,
                                                                   Map<String, Object> customParam) {
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, parentEntityNumber);
        Set<String> roleIds = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        Map<String, List<RoleRuleInfo>> roleDimPropRelat = DimServiceWithCache.getRoleDimPropRelatWithCache(roleIds, appId, parentEntityNumber, funcId, null);
        // Only rules marked for all sources or for F7 remain.
        filterDimAuthRange(roleDimPropRelat, MethodSource.METHOD_F7.getCode());
        // For propKey "org" a rule on "org.company" stays and a rule on "dept" is removed. A role
        // left without rules adds no filter to its relations.
        roleDimPropRelat.values().forEach(rules -> rules.removeIf(rule -> f7Prop(rule.getPropkey(), propKey, propFullKey) == null));
        // The F7 filter targets the offered base data, so each rule's path is rewritten relative
        // to the field.
        return assembleDimQFilter(userId, userRoleInfoList, funcId, roleDimPropRelat, parentEntityNumber,
                rule -> f7Prop(rule.getPropkey(), propKey, propFullKey), MethodSource.METHOD_F7.getCode(), customParam);
    }

    /** Removes, in place, the rules whose authrange is neither "all" nor the given method source. */
    public static void filterDimAuthRange(Map<String, List<RoleRuleInfo>> roleDimPropRelat, String methodSource) {
        // A null or empty map is left alone.
        if (CollectionUtils.isEmpty(roleDimPropRelat)) {
            return;
        }
        for (List<RoleRuleInfo> rules : roleDimPropRelat.values()) {
            rules.removeIf(rule -> !HRStringUtils.equals(rule.getAuthRange(), MethodSource.METHOD_ALL.getCode())
                    && !HRStringUtils.equals(rule.getAuthRange(), methodSource));
        }
    }

    /** The field of the offered base data a rule limits: "id" for the field itself, the rest of a path through it, else null. */
    private static String f7Prop(String rulePropKey, String propKey, String propFullKey) {
        // The full key is tried before the short key. With propFullKey "entry.org" and propKey
        // "org", rule "entry.org.company" gives "company", rule "org" gives "id", and rule
        // "org.company" matches only through the short key and gives "company".
        for (String key : new String[]{propFullKey, propKey}) {
            if (HRStringUtils.isEmpty(key) || HRStringUtils.isEmpty(rulePropKey)) {
                continue;
            }
            if (rulePropKey.equals(key)) {
                return "id";
            }
            // Requiring the dot keeps a rule on "orgx" from matching the field "org".
            if (rulePropKey.startsWith(key + ".")) {
                return rulePropKey.substring(key.length() + 1);
            }
        }
        return null;
    }

    private static Map<Long, QFilter> assembleDimQFilter(Long userId, List<UserRoleInfo> userRoleInfoList, Long funcId,
                                                         Map<String, List<RoleRuleInfo>> roleDimPropRelat, String entityNumber,
                                                         Function<RoleRuleInfo, String> propOf, String methodSource,
                                                         Map<String, Object> customParam) {
        Map<Long, QFilter> result = Maps.newHashMapWithExpectedSize(userRoleInfoList.size());
        Set<Long> dimIds = roleDimPropRelat.values().stream().flatMap(List::stream).map(RoleRuleInfo::getDimensionId).collect(Collectors.toSet());
        // When no rule remains at all, nothing is loaded and the empty map restricts no relation.
        if (dimIds.isEmpty()) {
            return result;
        }
        Set<String> roleIds = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        Set<Long> relatIds = userRoleInfoList.stream().map(UserRoleInfo::getRelatId).collect(Collectors.toSet());
        Map<Long, String> propTypes = DimServiceWithCache.calCheckPropTypeWithCache(dimIds);
        Map<Long, DynamicObject> dynaCondMap = DynaCondConverter.getDynaCondMap();
        // Role value groups are keyed by role id and user value groups by relation id, with
        // dynamic conditions resolved for this user.
        Map<String, List<DimValueGroup>> roleGroups = DynaCondConverter.groupDynaCondConvert(userId,
                DataRangeServiceHelperWithCache.getRoleDimValGroupWithCache(roleIds, funcId, dimIds), propTypes, dynaCondMap);
        Map<Long, List<DimValueGroup>> userGroups = DynaCondConverter.groupDynaCondConvert(userId,
                DataRangeServiceHelperWithCache.getUserRoleDimValGroupWithCache(relatIds, funcId, dimIds), propTypes, dynaCondMap);
        // The tree dimensions are queried once and shared by every handler choice below.
        Set<Long> treeDimIds = queryTreeDimIds(dimIds);
        // Struct project config must be on the rules before the loop, because OrgTeamDimHandler
        // reads getStructProjectMap; customParam is converted first.
        if (roleDimPropRelat.values().stream().flatMap(List::stream).anyMatch(rule -> ORG_TEAM.equals(rule.getDimensionType()))) {
            PermCheckService.convertCustomParamStructProjectType(customParam);
            OrgTeamStructProjectServiceHelper.setStructProjectConfig(entityNumber, roleDimPropRelat, customParam);
        }

        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            List<RoleRuleInfo> rules = roleDimPropRelat.get(userRoleInfo.getRoleId());
            // A role with no rules after filtering leaves its relation unrestricted.
            if (CollectionUtils.isEmpty(rules)) {
                continue;
            }
            Function<List<DimValueGroup>, QFilter> groupFilter = groups -> groupsQFilter(groups, rules, entityNumber, propOf, propTypes, treeDimIds,
                    methodSource, customParam);
            List<DimValueGroup> roleGroupList = roleGroups.get(userRoleInfo.getRoleId());
            List<DimValueGroup> userGroupList = userGroups.get(userRoleInfo.getRelatId());
            QFilter filter;
            // Custom range and intersection: role AND user groups. Custom range only: the user's
            // groups alone. Otherwise: the role's groups. An empty group list on the chosen side
            // yields 1=2, so that relation sees no rows.
            if (userRoleInfo.getCustomenable() && userRoleInfo.isDataIntersection()) {
                // The user's own range inside the role's; a role without value groups does not narrow it.
                QFilter roleFilter = CollectionUtils.isEmpty(roleGroupList) ? null : groupFilter.apply(roleGroupList);
                filter = HRPermCommonUtil.qFilterAnd(roleFilter, groupFilter.apply(userGroupList));
            } else if (userRoleInfo.getCustomenable()) {
                filter = groupFilter.apply(userGroupList);
            } else {
                filter = groupFilter.apply(roleGroupList);
            }
            LOGGER.info("HRDataPermService assembleDimQFilter relatId:{},filter:{}", userRoleInfo.getRelatId(), LoggerStrUtil.qFilterToString(filter));
            // A null filter means no restriction, so the relation is left out of the result.
            if (filter != null) {
                result.put(userRoleInfo.getRelatId(), filter);
            }
        }
        return result;
    }

    /** OR over the groups of the AND over the rules; no group grants nothing, and a group that limits nothing grants all (null). */
    private static QFilter groupsQFilter(List<DimValueGroup> groups, List<RoleRuleInfo> rules, String entityNumber,
                                         Function<RoleRuleInfo, String> propOf, Map<Long, String> propTypes,
                                         Set<Long> treeDimIds, String methodSource, Map<String, Object> customParam) {
        if (CollectionUtils.isEmpty(groups)) {
            // "1=2" is never true, so the filter matches no rows.
            return QFilter.of("1=2");
        }
        QFilter result = null;
        for (DimValueGroup group : groups) {
            QFilter groupFilter = null;
            for (RoleRuleInfo rule : rules) {
                // A group without values for a dimension passes null to the handler.
                List<DimValue> dimValues = group.getDimValuesMap().get(rule.getDimensionId());
                QFilter dimFilter = handlerOf(rule, treeDimIds, methodSource).buildDimValueQFilter(entityNumber, propOf.apply(rule),
                        propTypes.get(rule.getDimensionId()), dimValues, rule, customParam);
                groupFilter = HRPermCommonUtil.qFilterAnd(groupFilter, dimFilter);
            }
            // Once a group grants all, the OR over the groups is all, so the remaining groups are
            // skipped.
            if (groupFilter == null) {
                return null;
            }
            // For groups with orgs {1,2} and {3} under one rule, the result is (org in 1,2) OR
            // (org in 3).
            result = HRPermCommonUtil.qFilterOr(result, groupFilter);
        }
        return result;
    }

    /**
     * A new handler is built for each rule in each group.
     */
    private static IDimQFilterHandler handlerOf(RoleRuleInfo rule, Set<Long> treeDimIds, String methodSource) {
        // Type checks come before the tree set, so hrbu and orgteam dimensions keep their own
        // handlers even when shown as trees.
        if (HRStringUtils.equals(rule.getDimensionType(), "hrbu")) {
            return new BuDimHandler();
        }
        if (HRStringUtils.equals(rule.getDimensionType(), ORG_TEAM)) {
            return new OrgTeamDimHandler(methodSource);
        }
        if (treeDimIds.contains(rule.getDimensionId())) {
            return new CommonTreeDimHandler();
        }
        return new DefDimHandler();
    }

    /** The base-data dimensions shown as a tree. */
    private static Set<Long> queryTreeDimIds(Set<Long> dimIds) {
        // Only dimensions with basedata as their source and tree display count.
        return new HRBaseServiceHelper("hrcs_dimension").queryOriginalCollection("id",
                new QFilter[]{new QFilter("id", "in", dimIds), new QFilter("datasource", "=", "basedata"), new QFilter("showtype", "=", "tree")})
                .stream().map(dim -> dim.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Org-team dimensions: the granted orgs (with their subordinates where asked) inside the struct projects the
     * field uses; by long number where an optimisation is configured for the admin structure. Without a struct
     * project for the field, and for all or not-null values, the values are taken as they are.
     */
    private static class OrgTeamDimHandler extends AbstractDimQFilterHandler {

        /**
         * The method source is passed on to the long-number optimisation.
         */
        private final String methodSource;

        OrgTeamDimHandler(String methodSource) {
            this.methodSource = methodSource;
        }

        @Override
        public QFilter buildDimValueQFilter(String entityNum, String propKey, String propType, List<DimValue> dimValues,
                                            RoleRuleInfo roleRuleInfo, Map<String, Object> customParam) {
            Map<Long, Long> structProjectMap = roleRuleInfo.getStructProjectMap();
            // All values, a dynamic not-null condition, or no struct project all fall back to the
            // default handler.
            if (isContainAll(dimValues) || PermCheckService.containDynaCondNotNull(dimValues) || CollectionUtils.isEmpty(structProjectMap)) {
                return new DefDimHandler().buildDimValueQFilter(entityNum, propKey, propType, dimValues, roleRuleInfo, customParam);
            }
            String qfilterPropKey = buildQfilterPropKey(entityNum, propKey, customParam);
            // An unsupported property gives null, so this rule adds no limit within its group.
            if (isNotSupportFilterProperty(qfilterPropKey)) {
                return null;
            }
            boolean isF7 = HRStringUtils.equals((String) customParam.get("permMserviceSourceKey"), "f7");
            // In F7 calls the field's entity comes from customParam; otherwise the rule's
            // dimension entity is used.
            String propEntityNumber = isF7 ? (String) customParam.get("propEntityNumberKey") : roleRuleInfo.getDimEntityNumber();
            QFilter optimFilter = OrgOptimLongNumberHelper.optim2LongNumber(entityNum, qfilterPropKey, propEntityNumber, "sys",
                    methodSource, structProjectMap, dimValues);
            // When the long-number optimisation produces a filter, it is used in place of an id
            // list.
            if (optimFilter != null) {
                return optimFilter;
            }
            Set<Long> orgTeamIds = HRBaseOrgStructureServiceHelper.getAuthorizedOrgTeams(structProjectMap, dimValues, null, null);
            // Otherwise the filter lists the org-team ids authorized within the struct projects.
            return new QFilter(qfilterPropKey, "in", orgTeamIds);
        }
    }
}
