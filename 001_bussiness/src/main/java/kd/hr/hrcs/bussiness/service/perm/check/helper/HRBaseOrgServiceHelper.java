package kd.hr.hrcs.bussiness.service.perm.check.helper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DataRangeServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.DimValueGroup;
import kd.hr.hrcs.common.model.RoleRuleInfo;
import kd.hr.hrcs.common.model.UserRoleInfo;

/**
 * The org-team dimension of the roles, and the values the roles and the user-role relations hold
 * on one dimension.
 */
public class HRBaseOrgServiceHelper {

    /** Per role, its rule on an org-team dimension; roles without one are left out. */
    public static Map<String, RoleRuleInfo> getRoleOrgTeamDim(Map<String, List<RoleRuleInfo>> roleDimPropRelat) {
        Map<String, RoleRuleInfo> result = Maps.newHashMap();
        // Only the first org-team rule of a role is kept. A role without one gets no key, and
        // callers use that absence to detect it.
        roleDimPropRelat.forEach((roleId, rules) -> rules.stream()
                .filter(rule -> HRStringUtils.equals(rule.getDimensionType(), "orgteam"))
                .findFirst().ifPresent(rule -> result.put(roleId, rule)));
        return result;
    }

    /** Per role, the values of all its groups on the dimension. */
    public static Map<String, List<DimValue>> getRoleDimValue(List<UserRoleInfo> userRoleInfoList, String appId, String entityNum, Long dimId) {
        Set<String> roleIds = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNum);
        // The lookup is narrowed to this one dimension. Values of other dimensions in the same
        // groups are dropped in groupValues.
        return groupValues(DataRangeServiceHelperWithCache.getRoleDimValGroupWithCache(roleIds, funcId, Collections.singleton(dimId)), dimId);
    }

    /** Per user-role relation, the values of all its own groups on the dimension. */
    public static Map<Long, List<DimValue>> getUserRoleDimValue(List<UserRoleInfo> userRoleInfoList, String appId, String entityNum, Long dimId) {
        Set<Long> relatIds = userRoleInfoList.stream().map(UserRoleInfo::getRelatId).collect(Collectors.toSet());
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNum);
        return groupValues(DataRangeServiceHelperWithCache.getUserRoleDimValGroupWithCache(relatIds, funcId, Collections.singleton(dimId)), dimId);
    }

    /**
     * Flattens the groups of each owner into one list. A group with no values on dimId adds
     * nothing, so an owner can map to an empty list.
     */
    private static <K> Map<K, List<DimValue>> groupValues(Map<K, List<DimValueGroup>> groups, Long dimId) {
        return groups.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().stream()
                .map(group -> group.getDimValuesMap().getOrDefault(dimId, Lists.newArrayList()))
                .flatMap(List::stream).collect(Collectors.toList())));
    }
}
