/*
 * Works out which admin orgs a user may pick through one field, and looks up the current structure
 * long numbers of orgs. The first method narrows the user's roles to their rules on the field. It
 * returns the all-org result at each point where a role or a value leaves the field unrestricted.
 * Only when every role has an org-team rule and no value grants all does it build OrgSubInfo
 * entries, each carrying the org's number and long number from the current admin-org structure
 * version. The second method reads both the admin-org and the custom org-team structures for each
 * struct project.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hrcs.bussiness.service.perm.check.PermCheckService;
import kd.hr.hrcs.bussiness.service.perm.check.PermDimDataCheckService;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.RoleRuleInfo;
import kd.hr.hrcs.common.model.UserRoleInfo;

/**
 * The admin orgs a user may see through one field, each with its include-subordinates flag and
 * the struct project it was granted in.
 */
public class HRAdminOrgServiceHelper {

    /**
     * All orgs when the user has no role, some role does not limit the field by an org-team
     * dimension, or some value grants all; otherwise the granted orgs of every role, in the struct
     * projects the custom parameters name for the field (all when they name none).
     */
    public static AuthorizedOrgResultWithSub getAuthorizedAdminOrgArraysWithSubInfo(Long userId, String appId, String entityNumber,
            String permItemId, String propKey, String methodSource, Map<String, Object> customParam) {
        // An empty role list means no role restricts this permission item, so the caller gets the
        // all-org result.
        List<UserRoleInfo> userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId, entityNumber, permItemId);
        if (userRoleInfoList.isEmpty()) {
            return AuthorizedOrgResultWithSub.allOrg();
        }
        Set<String> roleIds = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNumber);
        Map<String, List<RoleRuleInfo>> roleDimPropRelat = DimServiceWithCache.getRoleDimPropRelatWithCache(roleIds, appId, entityNumber, funcId, propKey);
        // Its return value is not used, so any narrowing of the rules to this method source
        // happens on the map itself, before the org-team lookup reads it.
        PermDimDataCheckService.filterDimAuthRange(roleDimPropRelat, methodSource);
        Map<String, RoleRuleInfo> roleOrgTeamDim = HRBaseOrgServiceHelper.getRoleOrgTeamDim(roleDimPropRelat);
        // One role without an org-team rule is enough to open all orgs: with roles A and B where
        // only A has one, the key set {A} does not contain {A, B}.
        if (!roleOrgTeamDim.keySet().containsAll(roleIds)) {
            return AuthorizedOrgResultWithSub.allOrg();
        }
        // The map is non-empty here because it holds every role id and the role list was not
        // empty; the dimension comes from whichever rule its iteration yields first.
        Long dimId = roleOrgTeamDim.values().iterator().next().getDimensionId();
        // The per-key value lists are flattened into one list, so values reached through different
        // roles and relations are merged before the checks below.
        List<DimValue> dimValues = HRBizPermServiceHelper.getEntityDimValueByRelation(userId, userRoleInfoList, roleDimPropRelat,
                appId, entityNumber, dimId).values().stream().flatMap(List::stream).collect(Collectors.toList());
        if (dimValues.stream().anyMatch(DimValue::isAll)) {
            return AuthorizedOrgResultWithSub.allOrg();
        }
        // A null or empty list applies no project filter; otherwise values from unlisted projects
        // are skipped, e.g. projects [10] keeps a value in project 10 and drops one in 20.
        List<Long> structProjects = PermCheckService.getStructProjectIdsFromCustomParam(customParam, propKey);
        List<OrgSubInfo> orgs = Lists.newArrayList();
        for (DimValue dimValue : dimValues) {
            if (dimValue.isEmpty() || structProjects != null && !structProjects.isEmpty() && !structProjects.contains(dimValue.getStructProjectId())) {
                continue;
            }
            // The value must be a numeric string, or Long.valueOf throws NumberFormatException.
            Long orgId = Long.valueOf(dimValue.getDimVal());
            // One query per kept value; when no current version of the org exists in that project,
            // the number and long number stay null but the org is still returned.
            DynamicObject struct = new HRBaseServiceHelper("haos_adminorgstructure").queryOriginalOne("orgteam.number,structlongnumber",
                    new QFilter[]{new QFilter("orgteam.boid", "=", orgId), new QFilter("structproject", "=", dimValue.getStructProjectId()),
                            new QFilter("iscurrentversion", "=", Boolean.TRUE)});
            OrgSubInfo org = new OrgSubInfo(orgId, dimValue.isContainsSub(), struct == null ? null : struct.getString("orgteam.number"),
                    struct == null ? null : struct.getString("structlongnumber"));
            org.setStructProjectId(dimValue.getStructProjectId());
            orgs.add(org);
        }
        // Reached only when none of the all-org cases applied; the list can still be empty when
        // every value was empty or filtered out.
        return new AuthorizedOrgResultWithSub(false, orgs);
    }

    /**
     * The current long numbers ("!"-separated) of orgs in struct projects, as "structId#orgId" →
     * long number, from the admin-org and custom org-team structures.
     */
    public static Map<String, String> queryCurStructLongNumberByStructAndOrgIds(Map<Long, List<Long>> structOrgIds) {
        Map<String, String> result = new HashMap<>(16);
        for (Map.Entry<Long, List<Long>> entry : structOrgIds.entrySet()) {
            // Both structure entities are read for each project; a row from the custom structure
            // overwrites an admin-org row with the same key.
            for (String entity : new String[] {"haos_adminorgstructure", "haos_customotstruct"}) {
                for (DynamicObject row : new HRBaseServiceHelper(entity).queryOriginalArray("orgteam.boid,structlongnumber",
                        new QFilter[] {new QFilter("structproject", "=", entry.getKey()), new QFilter("orgteam.boid", "in", entry.getValue()),
                                new QFilter("iscurrentversion", "=", Boolean.TRUE)})) {
                    // For project 10 and org 55 the key is "10#55".
                    result.put(entry.getKey() + "#" + row.getLong("orgteam.boid"), row.getString("structlongnumber"));
                }
            }
        }
        return result;
    }
}
