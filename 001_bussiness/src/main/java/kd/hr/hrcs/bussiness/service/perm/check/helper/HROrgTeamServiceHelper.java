/*
 * Works out which org teams one user may reach for an entity property, grouped by structure
 * project, within the given date window. It loads the user's roles and their dimension rules from
 * caches, filters them by call source and, if there are no roles, returns early with a result
 * flagged true. It returns an all-org result if no role has an org-team dimension or any single
 * role lacks one. Otherwise it gathers role-level and user-role-level dimension values and
 * converts dynamic conditions in them. It then turns each role's values into org team ids per
 * structure project and unions them into one map.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hrcs.bussiness.service.perm.check.PermDimDataCheckService;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.dyna.DynaCondConverter;
import kd.hr.hrcs.bussiness.servicehelper.perm.OrgTeamStructProjectServiceHelper;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.RoleRuleInfo;
import kd.hr.hrcs.common.model.UserRoleInfo;

public class HROrgTeamServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(HROrgTeamServiceHelper.class);

    public static AuthorizedOrgTeamResult calAuthorizedOrgTeamsResult(Long userId, String appId,
        String entityNum, String permItemId, String propKey, String methodSource, Date bsedTime,
        Date bsledTime) {

        List<UserRoleInfo> userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId, entityNum, permItemId);
        LOGGER.info("HRDataPermService calAuthorizedOrgTeamsResultWithSubInfo userRoleInfoList:{}", userRoleInfoList);
        if (CollectionUtils.isEmpty(userRoleInfoList)) {
            LOGGER.info("HRDataPermService calAuthorizedOrgTeamsResultWithSubInfo roleList is empty,return all.");
            return new AuthorizedOrgTeamResult(true);
        }

        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNum);
        Set<String> roleIds = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        Map<String, List<RoleRuleInfo>> roleDimPropRelat = DimServiceWithCache.getRoleDimPropRelatWithCache(roleIds,appId, entityNum, funcId, propKey);
        PermDimDataCheckService.filterDimAuthRange(roleDimPropRelat, methodSource);

        Map<String, RoleRuleInfo> roleDimIdRelat = HRBaseOrgServiceHelper.getRoleOrgTeamDim(roleDimPropRelat);
        if (CollectionUtils.isEmpty(roleDimIdRelat)) {
            LOGGER.info("HRDataPermService calAuthorizedOrgTeamsResult roleDimIdRelat is null,return all.");
            return AuthorizedOrgTeamResult.allOrg();
        }
        // Each role must map to a dimension, or the loop returns all-org at once; targetDimId
        // keeps the dimension of the last role visited and is the only one used for the value
        // lookups below.
        Long targetDimId = null;
        Map<Long, Long> structProjectMap = OrgTeamStructProjectServiceHelper.queryStructDependMapFromHaos(entityNum, propKey);
        for (String roleId : roleIds) {
            if (roleDimIdRelat.get(roleId) == null) {
                LOGGER.info("HRDataPermService calAuthorizedOrgTeamsResult roleId:{}  donot relate dimension,return all.", roleId);
                return AuthorizedOrgTeamResult.allOrg();
            }

            targetDimId = roleDimIdRelat.get(roleId).getDimensionId();
        }
        Map<String, List<DimValue>> roleDimValueMap = HRBaseOrgServiceHelper.getRoleDimValue(userRoleInfoList,appId, entityNum, targetDimId);
        Map<Long, List<DimValue>> userRoleDimValueMap = HRBaseOrgServiceHelper.getUserRoleDimValue(userRoleInfoList,appId, entityNum, targetDimId);

        // 对动态条件进行转换
        Map<Long, DynamicObject> dynaCondMap = DynaCondConverter.getDynaCondMap();
        roleDimValueMap = DynaCondConverter.dimDynaCondConvert(userId, roleDimValueMap, "long", dynaCondMap);
        userRoleDimValueMap = DynaCondConverter.dimDynaCondConvert(userId, userRoleDimValueMap, "long", dynaCondMap);
        // Every configured structure project is seeded with an empty list first because
        // mergeToResult only fills keys already present. Values for a project outside
        // structProjectMap are dropped, and a project nobody is granted still appears with an
        // empty list.
        Map<Long,List<Long>> hasPermOrgTeamMap = Maps.newHashMapWithExpectedSize(16);
        for (Long structProjectId : structProjectMap.keySet()) {
            hasPermOrgTeamMap.put(structProjectId, Lists.newArrayListWithExpectedSize(16));
        }

        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            // A custom-enabled role with intersection intersects role values with user-role
            // values, looked up by relatId. If either side has no values, the other side is used
            // whole instead of yielding nothing.
            if (userRoleInfo.getCustomenable() && userRoleInfo.isDataIntersection()) {
                List<DimValue> dimValues1 = roleDimValueMap.get(userRoleInfo.getRoleId());
                Map<Long, Set<Long>> structValueMap1 = HRBaseOrgStructureServiceHelper.getAuthorizedOrgTeamsGroup(structProjectMap, dimValues1, bsedTime, bsledTime);
                List<DimValue> dimValues2 = userRoleDimValueMap.get(userRoleInfo.getRelatId());
                Map<Long, Set<Long>> structValueMap2 = HRBaseOrgStructureServiceHelper.getAuthorizedOrgTeamsGroup(structProjectMap, dimValues2, bsedTime, bsledTime);
                if(CollectionUtils.isEmpty(dimValues1)) {
                    mergeToResult(hasPermOrgTeamMap,structValueMap2);
                    continue;
                }
                if(CollectionUtils.isEmpty(dimValues2)) {
                    mergeToResult(hasPermOrgTeamMap,structValueMap1);
                    continue;
                }
                Map<Long, Set<Long>> intersectionResult = doIntersection(structProjectMap.keySet(), structValueMap1, structValueMap2);
                mergeToResult(hasPermOrgTeamMap,intersectionResult);
                continue;
            }

            // A custom-enabled role without intersection uses only the user-specific values keyed
            // by relatId and ignores the role's own values.
            if (userRoleInfo.getCustomenable() && !userRoleInfo.isDataIntersection()) {
                List<DimValue> dimValues = userRoleDimValueMap.get(userRoleInfo.getRelatId());
                Map<Long, Set<Long>> structValueMap = HRBaseOrgStructureServiceHelper.getAuthorizedOrgTeamsGroup(structProjectMap,
                        dimValues, bsedTime, bsledTime);
                mergeToResult(hasPermOrgTeamMap,structValueMap);
                continue;
            }

            // A role that is not custom-enabled uses only the role-level values keyed by roleId.
            List<DimValue> dimValues = roleDimValueMap.get(userRoleInfo.getRoleId());
            Map<Long, Set<Long>> structValueMap = HRBaseOrgStructureServiceHelper.getAuthorizedOrgTeamsGroup(structProjectMap,
                        dimValues, bsedTime, bsledTime);
            mergeToResult(hasPermOrgTeamMap,structValueMap);
        }
        return new AuthorizedOrgTeamResult(false,hasPermOrgTeamMap);

    }
    /**
     * Intersects the two groupings project by project over structIds. A project that is empty on
     * the first side yields an empty set. Otherwise retainAll changes the first map's set in place
     * and stores it. Example: {1010:{5,6,7}} and {1010:{6,8}} give {1010:{6}}.
     */
    private static Map<Long,Set<Long>> doIntersection(Set<Long> structIds, Map<Long, Set<Long>> structValueMap1,
        Map<Long, Set<Long>> structValueMap2) {

        Map<Long,Set<Long>> intersectionResult = Maps.newHashMapWithExpectedSize(structIds.size());
        for (Long structId : structIds) {
            Set<Long> idLists1 = structValueMap1.get(structId);
            if(CollectionUtils.isEmpty(idLists1)) {
                intersectionResult.put(structId,Sets.newHashSetWithExpectedSize(0));
                continue;
            }
            idLists1.retainAll(structValueMap2.get(structId));
            intersectionResult.put(structId,idLists1);
        }
        return intersectionResult;

    }
    /**
     * Unions a per-project grouping into the running result by appending to its lists. The lists
     * are not deduplicated, so a team granted through two roles is added twice.
     */
    private static void mergeToResult(Map<Long, List<Long>> hasPermOrgTeamMap,
        Map<Long, Set<Long>> structValueMap) {
        for (Map.Entry<Long, List<Long>> entry : hasPermOrgTeamMap.entrySet()) {
            Set<Long> set = structValueMap.get(entry.getKey());
            if (CollectionUtils.isEmpty(set)) {
                continue;
            }
            entry.getValue().addAll(set);
        }
    }
}
