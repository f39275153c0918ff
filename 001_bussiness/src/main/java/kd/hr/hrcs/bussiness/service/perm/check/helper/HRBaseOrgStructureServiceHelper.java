/*
 * Works out which organization team ids a set of permission dimension values grants, grouped by
 * organization structure project, for an optional date range. getAuthorizedOrgTeamsGroup trims the
 * dates to whole days and loads shared lookups once: the org lists of non-admin structures, and
 * the org records, with history, behind the dimension values, split by whether each value's
 * structure is custom. It then sends each structure entry to the admin, non-admin or
 * leading-structure calculator and merges the results through buildResult. Last, it adds 0 to each
 * structure whose dimension values include "0". getAuthorizedOrgTeams flattens that grouping into
 * one set.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.structcalc.CalcPermAdminStructService;
import kd.hr.hrcs.bussiness.service.perm.check.structcalc.CalcPermCommonService;
import kd.hr.hrcs.bussiness.service.perm.check.structcalc.CalcPermDependStructService;
import kd.hr.hrcs.bussiness.service.perm.check.structcalc.CalcPermNoAdminStructService;
import kd.hr.hrcs.common.constants.perm.PermissionConstants;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.OrgInfo;

import org.apache.commons.collections.CollectionUtils;

public class HRBaseOrgStructureServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(HRBaseOrgStructureServiceHelper.class);

    /**
     * 计算组织授权范围
     *
     * @param mapStructProjects 组织架构方案 id -> 主导组织架构 id
     * @param dimValues         维度值
     * @param effStartDate      生效起始
     * @param effEndDate        生效截止
     */
    public static Set<Long> getAuthorizedOrgTeams(Map<Long, Long> mapStructProjects, List<DimValue> dimValues, Date effStartDate, Date effEndDate) {
        // The per-structure sets are unioned, so an id granted under several structures appears
        // once and the structure it came from is lost.
        Map<Long, Set<Long>> mapResult = getAuthorizedOrgTeamsGroup(mapStructProjects, dimValues, effStartDate, effEndDate);
        if (mapResult == null) {
            return Sets.newHashSet();
        }
        Set<Long> setResult = Sets.newHashSetWithExpectedSize(16);
        for (Map.Entry<Long, Set<Long>> entry : mapResult.entrySet()) {
            setResult.addAll(entry.getValue());
        }
        return setResult;
    }

    public static Map<Long, Set<Long>> getAuthorizedOrgTeamsGroup(Map<Long, Long> mapStructProjects, List<DimValue> dimValues, Date effStartDate, Date effEndDate) {
        // With no structures nothing can be granted, so the method returns a new empty map before
        // any date handling or lookup.
        if (mapStructProjects == null || mapStructProjects.isEmpty()) {
            LOGGER.info("HRDataPermService getAuthorizedOrgTeamsGroup mapStructProjects is empty,return empty.");
            return Maps.newHashMap();
        }

        // 日期精确到天
        if (effStartDate != null) {
            // Both ends are cut to the day, so time of day never matters; a start at 18:00 and an
            // end at 09:00 on the same day become equal and pass the range check below.
            effStartDate = HRDateTimeUtils.splitYYYY_MM_DD(effStartDate);
        }
        if (effEndDate != null) {
            effEndDate = HRDateTimeUtils.splitYYYY_MM_DD(effEndDate);
        }
        // A reversed range, such as an end one day before the start, yields an empty result. A
        // null on either side leaves that end open.
        if (effStartDate != null && effEndDate != null && effEndDate.getTime() < effStartDate.getTime()) {
            return Maps.newHashMap();
        }
        // Without dimension values there is nothing to expand, so the preloads below are skipped.
        if (CollectionUtils.isEmpty(dimValues)) {
            return Maps.newHashMap();
        }

        // 非管理员架构集合
        Set<Long> noAdminStructProjectSet = CalcPermNoAdminStructService.getInstance().getNoAdminStructProjectSet(mapStructProjects);
        // 这些架构下的所有组织列表
        Map<Long, List<OrgInfo>> noAdminStructProjectOrgInfo = CalcPermCommonService.getInstance().getAllOrgTeamList(noAdminStructProjectSet, effStartDate, effEndDate);

        // 所有维度值ID
        Set<Long> dimIdSet = dimValues.stream().map(it -> Long.parseLong(it.getDimVal())).collect(Collectors.toSet());

        // 按架构是否自定义区分维度值
        Set<Long> structProjectSet = dimValues.stream().map(it -> it.getStructProjectId()).collect(Collectors.toSet());
        // A structure missing from this map gets null, which fails the TRUE comparison below, so
        // its values are treated as standard.
        Map<Long, Boolean> structCustomMap = CalcPermCommonService.getInstance().queryStructCustom(structProjectSet);
        Set<Long> dimIdSetStd = Sets.newHashSetWithExpectedSize(16); //标准组织ID
        Set<Long> dimIdSetCustom = Sets.newHashSetWithExpectedSize(16); //自定义组织ID
        // Each dimension value must parse as a long or Long.parseLong throws. The same id can land
        // in both sets if it is listed under a custom and a standard structure.
        for (DimValue dimValue : dimValues) {
            if (Objects.equals(structCustomMap.get(dimValue.getStructProjectId()), Boolean.TRUE)) {
                dimIdSetCustom.add(Long.parseLong(dimValue.getDimVal()));
            } else {
                dimIdSetStd.add(Long.parseLong(dimValue.getDimVal()));
            }
        }
        //带历史版本的组织信息
        Map<String, List<OrgInfo>> dimOrgMapWithHis = CalcPermCommonService.getInstance().getOrgTeamListByBoId(dimIdSetStd, dimIdSetCustom, effStartDate, effEndDate);

        Map<Long, Set<Long>> mapResult = Maps.newHashMapWithExpectedSize(mapStructProjects.size());
        for (Map.Entry<Long, Long> entryStruct : mapStructProjects.entrySet()) {
            // 角色内所含的组织架构
            Long structId = entryStruct.getKey();
            // 主导架构
            Long dependStructId = entryStruct.getValue();
            // A null or 0 structure key is skipped and gets no entry in the result.
            if (structId == null || structId == 0L) {
                // 架构为空时跳过
                continue;
            }

            // A leading structure that is absent, 0 or equal to the structure itself means the
            // structure is computed on its own rather than through another structure.
            if (dependStructId == null || dependStructId == 0L || dependStructId.longValue() == structId) {
                // 主导架构不存在，以当前组织架构为主
                if (structId.longValue() == PermissionConstants.ADMIN_STRUCT_PROJECT) {
                    // 管理员组织架构
                    List<OrgInfo> adminOrgInfos = CalcPermAdminStructService.getInstance().buildAdminOrgInfo(dimValues, PermissionConstants.ADMIN_STRUCT_PROJECT, PermissionConstants.ADMIN_STRUCT_PROJECT, effStartDate, effEndDate);
                    if (!CollectionUtils.isEmpty(adminOrgInfos)) {
                        // Admin results are keyed by the history record id of each org.
                        Set<Long> adminOrgIds = adminOrgInfos.stream()
                                .map(orgInfo -> orgInfo.getOrgTeamHisId())
                                .collect(Collectors.toSet());
                        buildResult(mapResult, structId, adminOrgIds);
                    }
                } else {
                    // 非管理员组织架构授权
                    Set<Long> noAdminStructResult = CalcPermNoAdminStructService.getInstance().calcStructOrg(noAdminStructProjectOrgInfo, dimValues, structId, dimOrgMapWithHis);
                    // buildResult drops empty results, so a structure that grants nothing never
                    // appears as a key.
                    buildResult(mapResult, structId, noAdminStructResult);
                }
            } else {
                // 基于主导架构处理
                Set<Long> dependStructResult = CalcPermDependStructService.getInstance().calcDependStructOrg(noAdminStructProjectOrgInfo, dimValues, structId, dependStructId, dimOrgMapWithHis, effStartDate, effEndDate);
                buildResult(mapResult, structId, dependStructResult);
            }
        }

        // 处理维度值包含0的场景，当前架构的维度值含0时，结果中加入0
        for (Map.Entry<Long, Set<Long>> entry : mapResult.entrySet()) {
            Long structId = entry.getKey();
            Set<Long> structOrgIds = entry.getValue();
            // Only structures already in the result receive 0. A structure whose only value is "0"
            // and that produced no orgs stays absent.
            if (isContainZero(dimValues, structId)) {
                structOrgIds.add(0L);
            }
        }

        return mapResult;
    }

    /**
     * The match is an exact string compare of the raw value to "0" within the given structure,
     * scanning every dimension value for each structure.
     */
    private static boolean isContainZero(List<DimValue> dimValues, Long structId) {
        for (DimValue dimValue : dimValues) {
            if (Objects.equals(dimValue.getStructProjectId(), structId) &&
                    HRStringUtils.equals(dimValue.getDimVal(), "0")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Results for one structure accumulate in a single set. The set is created here as a mutable
     * HashSet, so the later add(0L) can change it in place.
     */
    private static void buildResult(Map<Long, Set<Long>> mapResult, Long structId, Set<Long> structOrgIds) {
        if (CollectionUtils.isEmpty(structOrgIds)) {
            return;
        }
        Set<Long> setResult = mapResult.get(structId);
        // A missing set and an existing empty one are both replaced with a fresh set before
        // merging.
        if (CollectionUtils.isEmpty(setResult)) {
            setResult = new HashSet<>(16);
            mapResult.put(structId, setResult);
        }
        setResult.addAll(structOrgIds);
    }
}
