/*
 * Works out which users holding a role may see a given administrative org under the function
 * resolved from an app and entity. The role is looked up by number in perm_role, then in hrcs_role
 * for its intersection flag. Its user relations are loaded next, along with the admin-org
 * dimension ranges of the role and of each relation. Every org named in those ranges is resolved
 * to a structure long number, and containment is decided by comparing long numbers or long-number
 * prefixes. The long-number map is shared and grows per user through reAddLongNumber, which must
 * run before each containment check so that orgs produced by dynamic conditions can match.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DataRangeServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.dyna.DynaCondConverter;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.DimValueGroup;

/**
 * @description: 提供权限验证功能，判断用户和角色是否包含管理组织
 *
 */
@ExcludeFromJacocoGeneratedReport
public class UserAdminOrgService {

    private static final Log LOGGER = LogFactory.getLog(MatchDataRuleByScriptService.class);

    /**
     * Admin-org dimension id: the key read from each DimValueGroup's value map and the only
     * dimension requested from the range caches.
     */
    private static final Long ADMINORGDIM_ID = 1109486343509107712L;

    private static final Long ADMINORGDIM_OTCLASSIFY_ID = 1010L;

    /**
     * Structure project id that filters both the dimension values collected and the structure rows
     * queried for long numbers.
     */
    private static final Long ADMINORGDIM_STRUCTPROJECT_ID = 1010L;

    /**
     * On success the data map holds "userIds", a list of distinct user ids in relation order. It
     * fails when the role is missing or disabled, is absent from hrcs_role, or the target org has
     * no long number.
     */
    public static HrApiResponse<Map<String, Object>> getUserListByAdminOrg(String appId, String entityNumber, String roleNumber, Long adminOrgId) {

        DynamicObject sysRoleDyn = getSysRoleDyna(roleNumber);
        if (sysRoleDyn == null) {
            return HrApiResponse.fail(EnumResponseCode.FAIL.getCode(), String
                    .format("role number:%s not exist in bos or disabled.", roleNumber));
        }

        // This id string is used both as the lookup key into roleDimGroupMap and as the filter
        // value for the relation and hrcs_role queries.
        String roleId = sysRoleDyn.getString("id");

        DynamicObject hmpRoleDyn = getHmpRoleDyna(roleId);
        if (hmpRoleDyn == null) {
            return HrApiResponse.fail(EnumResponseCode.FAIL.getCode(), String
                    .format("role number:%s not exist in hmp.", roleNumber));
        }

        // Created before the empty-relation check, so that early exit still returns a success with
        // an empty "userIds" list.
        List<Long> hasPermUserIdList = Lists.newArrayListWithExpectedSize(16);

        DynamicObjectCollection relatDynaColl = getUserRoleRelatDynaColl(roleId);
        if (CollectionUtils.isEmpty(relatDynaColl)) {
            LOGGER.info("getUserListByAdminOrg userRoleRelat is null. return null list.");
            Map<String, Object> resultData = Maps.newHashMapWithExpectedSize(1);
            resultData.put("userIds", hasPermUserIdList);
            return HrApiResponse.success(resultData);
        }

        // The function id, the single role id and every relation id scope both range lookups to
        // the admin-org dimension only.
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNumber);
        Set<String> roleIds = Sets.newHashSet(roleId);
        Set<Long> dimIds = Sets.newHashSet(ADMINORGDIM_ID);
        Set<Long> relationIds = relatDynaColl.stream().map(dyna -> dyna.getLong("id")).collect(Collectors.toSet());
        Map<String, List<DimValueGroup>> roleDimGroupMap =
                DataRangeServiceHelperWithCache.getRoleDimValGroupWithCache(roleIds, funcId, dimIds);
        Map<Long, List<DimValueGroup>> userRoleDimGroupMap =
                DataRangeServiceHelperWithCache.getUserRoleDimValGroupWithCache(relationIds, funcId, dimIds);

        // The target plus every org in the role and relation ranges are resolved in one query;
        // duplicate ids are harmless because the result is a map.
        List<Long> allAdminOrgs = Lists.newArrayListWithExpectedSize(16);
        allAdminOrgs.add(adminOrgId);

        List<DimValueGroup> roleDimValueGroups = roleDimGroupMap.get(roleId);
        allAdminOrgs.addAll(collectAllAdminOrgId(roleDimValueGroups));

        for (Map.Entry<Long, List<DimValueGroup>> entry : userRoleDimGroupMap.entrySet()) {
            allAdminOrgs.addAll(collectAllAdminOrgId(entry.getValue()));
        }

        Map<Long, String> adminOrgLongNumberMap = getAdminOrgStructLongNumber(allAdminOrgs);
        // Every later containment test compares against the target's long number, so without it no
        // answer can be computed.
        if (HRStringUtils.isEmpty(adminOrgLongNumberMap.get(adminOrgId))) {
            return HrApiResponse.fail(EnumResponseCode.FAIL.getCode(), String
                    .format("target adminorgId:%s structlongnumber is null.", adminOrgId));
        }

        Map<Long, DynamicObject> dynaCondMap = DynaCondConverter.getDynaCondMap();
        // If the role's range holds dynamic conditions, its containment depends on the user and is
        // recomputed inside the loop; otherwise it is decided once here.
        boolean isRoleContainDynaCond = DynaCondConverter.hasDynaCondInGroup(roleDimGroupMap);
        boolean isRoleContainAdminOrg = false;
        if (!isRoleContainDynaCond) {
            isRoleContainAdminOrg = isContainAdminOrg(adminOrgLongNumberMap,
                    collectAdminOrgDimValues(roleDimValueGroups), adminOrgId);
        }

        // Tells the condition converter that admin-org dimension values are long ids.
        Map<Long, String> dimPropType = Maps.newLinkedHashMapWithExpectedSize(1);
        dimPropType.put(ADMINORGDIM_ID, "long");

        // Either "1" or "2" makes a custom relation need both its own range and the role's range
        // to contain the org; any other value, including null, lets the custom range decide alone.
        String isIntersectionStr = hmpRoleDyn.getString("isintersection");
        boolean isIntersection =
                HRStringUtils.equals(isIntersectionStr, "1") || HRStringUtils.equals(isIntersectionStr, "2");
        // A linked set drops users seen through several relations while keeping the order in which
        // they first appear.
        Set<Long> hasPermUserIdSet = Sets.newLinkedHashSetWithExpectedSize(16);

        for (DynamicObject relatDyna : relatDynaColl) {
            Long userId = relatDyna.getLong("user.id");
            Long relatId = relatDyna.getLong("id");

            if (isRoleContainDynaCond) {
                // Converts the role's dynamic conditions for this user; the orgs they yield may
                // not be in the long-number map yet, so they are resolved before the check.
                Map<String, List<DimValueGroup>> roleDimGroupMapUser = DynaCondConverter
                        .groupDynaCondConvertClone(userId, roleDimGroupMap, dimPropType, dynaCondMap);
                reAddLongNumber(adminOrgLongNumberMap, collectAllAdminOrgId(roleDimGroupMapUser.get(roleId)));
                isRoleContainAdminOrg = isContainAdminOrg(adminOrgLongNumberMap,
                        collectAdminOrgDimValues(roleDimGroupMapUser.get(roleId)), adminOrgId);
            }

            // A relation with no range of its own leaves this map empty, so the later lookup
            // yields null and isContainAdminOrg treats it as unrestricted and returns true.
            Map<Long, List<DimValueGroup>> singleRelatDimGroupMap = Maps.newHashMapWithExpectedSize(1);
            List<DimValueGroup> singleRelatDimGroup = userRoleDimGroupMap.get(relatId);
            if (!Objects.isNull(singleRelatDimGroup)) {
                singleRelatDimGroupMap.put(relatId, userRoleDimGroupMap.get(relatId));
                singleRelatDimGroupMap = DynaCondConverter.groupDynaCondConvert(userId, singleRelatDimGroupMap,
                        dimPropType, dynaCondMap);
            }
            // Must run before isUserRelatContainAdminOrg so that orgs produced by this user's
            // conditions have long numbers; a null group list adds nothing.
            reAddLongNumber(adminOrgLongNumberMap, collectAllAdminOrgId(singleRelatDimGroupMap.get(relatId)));

            if (isUserRelatContainAdminOrg(relatDyna, adminOrgLongNumberMap, singleRelatDimGroupMap, adminOrgId,
                    isIntersection, isRoleContainAdminOrg)) {
                hasPermUserIdSet.add(userId);
            }
        }
        hasPermUserIdList.addAll(hasPermUserIdSet);
        Map<String, Object> resultData = Maps.newHashMapWithExpectedSize(1);
        resultData.put("userIds", hasPermUserIdList);
        return HrApiResponse.success(resultData);
    }

    /**
     * Mutates the caller's map, querying only ids that are non-zero and not yet mapped. Orgs with
     * no matching structure row stay absent, and isContainAdminOrg can never match them.
     */
    public static void reAddLongNumber(Map<Long, String> adminOrgLongNumberMap, List<Long> orgIds) {
        List<Long> needAddOrgIds = Lists.newArrayListWithExpectedSize(16);
        for (Long orgId : orgIds) {
            if (!Objects.equals(orgId, 0L) && !adminOrgLongNumberMap.containsKey(orgId)) {
                needAddOrgIds.add(orgId);
            }
        }
        if (CollectionUtils.isEmpty(needAddOrgIds)) {
            return;
        }
        Map<Long, String> needAddOrgLongNumberMap = getAdminOrgStructLongNumber(needAddOrgIds);
        if (!CollectionUtils.isEmpty(needAddOrgLongNumberMap)) {
            adminOrgLongNumberMap.putAll(needAddOrgLongNumberMap);
        }
    }

    /**
     * A custom relation is judged by its own range, combined with the role's result when
     * isIntersection is set; a non-custom relation simply inherits the role's result. Example:
     * custom and intersection, user range true, role false, so the result is false.
     */
    private static boolean isUserRelatContainAdminOrg(DynamicObject relatDyna, Map<Long, String> adminOrgLongNumberMap,
                                                      Map<Long, List<DimValueGroup>> userRoleDimGroupMap, Long adminOrgId, boolean isIntersection,
                                                      boolean isRoleContainAdminOrg) {
        boolean isCustom = relatDyna.getBoolean("customenable");
        Long relatId = relatDyna.getLong("id");
        Long userId = relatDyna.getLong("user.id");
        if (isCustom) {
            List<DimValueGroup> dimValueGroups = userRoleDimGroupMap.get(relatId);
            boolean isUserContainAdminOrg = isContainAdminOrg(adminOrgLongNumberMap,
                    collectAdminOrgDimValues(dimValueGroups), adminOrgId);
            if (isIntersection) {
                if (isUserContainAdminOrg && isRoleContainAdminOrg) {
                    return true;
                }
            } else if (isUserContainAdminOrg) {
                return true;
            }
        } else {
            if (isRoleContainAdminOrg) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches only enabled roles with this number and selects just the id; callers treat a null
     * result as a failure.
     */
    public static DynamicObject getSysRoleDyna(String roleNumber) {
        HRBaseServiceHelper sysRoleHelper = new HRBaseServiceHelper("perm_role");
        return sysRoleHelper
                .queryOne("id", new QFilter[] {new QFilter("number", "=", roleNumber), new QFilter("enable", "=", "1")});
    }

    /**
     * Selects the property and isintersection fields of the role with this id.
     */
    public static DynamicObject getHmpRoleDyna(String roleId) {
        HRBaseServiceHelper hmpRoleHelper = new HRBaseServiceHelper("hrcs_role");
        return hmpRoleHelper.queryOne("property,isintersection", new QFilter("id", "=", roleId));
    }

    /**
     * Loads relations for the role whose permission file is enabled. When validity checking is on,
     * only relations whose window covers the current time are kept, and a null start or end counts
     * as open.
     */
    public static DynamicObjectCollection getUserRoleRelatDynaColl(String roleId) {
        HRBaseServiceHelper relatHelper = new HRBaseServiceHelper("hrcs_userrolerelat");

        List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(16);
        qFilterList.add(new QFilter("role.id", "=", roleId));
        qFilterList.add(new QFilter("permfile.permfileenable", "=", "1"));

        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        if (enableValidateTime) {
            Date today = new Date();
            qFilterList.add(new QFilter("validstart", "<=", today).or(QFilter.of("validstart is null")));
            qFilterList.add(new QFilter("validend", ">=", today).or(QFilter.of("validend is null")));
        }

        DynamicObjectCollection relatDynaColl = relatHelper.queryOriginalCollection("id,user.id,customenable",
                HRPermCommonUtil.listToQFilters(qFilterList));
        return relatDynaColl;
    }

    /**
     * Returns true when the list holds no admin-org values, so an empty or null range grants every
     * org. Otherwise the target matches a value whose struct long number is equal to its own, or,
     * when the value includes sub-orgs, a value whose long number and the "!" separator begin the
     * target's. Values that are empty are skipped, and values whose org
     * has no long number in the map never match.
     */
    public static boolean isContainAdminOrg(Map<Long, String> adminOrgLongNumberMap, List<DimValue> dimValues,
                                            Long adminOrgId) {
        if (CollectionUtils.isEmpty(dimValues)) {
            return true;
        }
        String targetLongNumber = adminOrgLongNumberMap.get(adminOrgId);
        for (DimValue dimValue : dimValues) {
            if (HRStringUtils.isEmpty(dimValue.getDimVal())) {
                continue;
            }
            String longNumber = adminOrgLongNumberMap.get(Long.parseLong(dimValue.getDimVal()));

            // Example: target "A!B!C" and value "A!B" with sub-orgs included gives
            // "A!B!C".startsWith("A!B!"), which is true. The "!" stops "A!B" from matching "A!BC",
            // and without sub-orgs only an exact match counts.
            if (HRStringUtils.equals(targetLongNumber, longNumber)
                    || (dimValue.isContainsSub() && longNumber != null && targetLongNumber.startsWith(longNumber + "!"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps org id to the long number from current-version rows of the fixed structure project. Ids
     * with no such row are absent, and if several rows share an id the last one wins.
     */
    public static Map<Long, String> getAdminOrgStructLongNumber(List<Long> adminOrgIds) {
        HRBaseServiceHelper orgTeamHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        DynamicObjectCollection orgDynaColl = orgTeamHelper
                .queryOriginalCollection("orgteam.id,structlongnumber",
                        new QFilter[] {new QFilter("iscurrentversion", "=", "1"),
                                new QFilter("orgteam.id", "in", adminOrgIds),
                                new QFilter("structproject.id", "=", ADMINORGDIM_STRUCTPROJECT_ID)});
        Map<Long, String> result = Maps.newHashMapWithExpectedSize(orgDynaColl.size());
        for (DynamicObject dynamicObject : orgDynaColl) {
            result.put(dynamicObject.getLong("orgteam.id"), dynamicObject.getString("structlongnumber"));
        }
        return result;
    }

    /**
     * Flattens the admin-org values into parsed ids, skipping empty values; a value that is not
     * numeric throws NumberFormatException.
     */
    private static List<Long> collectAllAdminOrgId(List<DimValueGroup> dimValueGroups) {
        List<DimValue> dimValues = collectAdminOrgDimValues(dimValueGroups);
        List<Long> result = Lists.newArrayListWithExpectedSize(16);
        if (CollectionUtils.isEmpty(dimValues)) {
            return result;
        }
        for (DimValue dimValue : dimValues) {
            if (HRStringUtils.isNotEmpty(dimValue.getDimVal())) {
                result.add(Long.parseLong(dimValue.getDimVal()));
            }
        }
        return result;
    }

    /**
     * Gathers admin-org values from all groups, keeping only the fixed structure project. Groups
     * lacking a value map or this dimension are skipped, and null or empty input gives an empty
     * list.
     */
    private static List<DimValue> collectAdminOrgDimValues(List<DimValueGroup> dimValueGroups) {
        List<DimValue> result = Lists.newArrayListWithExpectedSize(16);
        if (CollectionUtils.isEmpty(dimValueGroups)) {
            return result;
        }
        for (DimValueGroup valueGroup : dimValueGroups) {
            Map<Long, List<DimValue>> dimValueMap = valueGroup.getDimValuesMap();
            if (dimValueMap == null) {
                continue;
            }
            List<DimValue> dimValues = dimValueMap.get(ADMINORGDIM_ID);
            if (CollectionUtils.isEmpty(dimValues)) {
                continue;
            }
            for (DimValue dimValue : dimValues) {
                if (Objects.equals(dimValue.getStructProjectId(), ADMINORGDIM_STRUCTPROJECT_ID)) {
                    result.add(dimValue);
                }
            }
        }
        return result;
    }
}
