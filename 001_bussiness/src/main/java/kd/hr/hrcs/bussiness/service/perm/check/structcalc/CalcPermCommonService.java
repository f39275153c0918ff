/*
 * Loads organisation and team structure rows for permission calculation and turns each row into an
 * OrgInfo with its history id and effective dates. getOrgTeamListByBoId groups the rows of given
 * business object ids by org id. getOrgTeamList returns a flat list for chosen orgs, optionally
 * with their subordinates. getAllOrgTeamList groups every org of given structure projects by
 * project, using queryStructCustom to decide which source each project reads. Standard and custom
 * sources are queried separately through HROrgTeamStructRepository and then merged. The class is a
 * lazily created singleton whose only field is that instance, so its methods read the database on
 * each call.
 */
package kd.hr.hrcs.bussiness.service.perm.check.structcalc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.domain.repository.perm.HROrgTeamStructRepository;
import kd.hr.hrcs.common.model.OrgInfo;

/**
 * 根据组织查询所有的，包含子的组织架构
 */

public class CalcPermCommonService {

    /**
     * volatile makes the instance written inside the lock visible to threads that read it without
     * locking in getInstance.
     */
    private static volatile CalcPermCommonService calcPermCommonService = null;

    public static CalcPermCommonService getInstance() {
        // Double-checked: the second null test inside the lock stops two threads that both passed
        // the first test from creating two instances.
        if (calcPermCommonService == null) {
            synchronized (CalcPermCommonService.class) {
                if (calcPermCommonService == null) {
                    calcPermCommonService = new CalcPermCommonService();
                }
            }
        }
        return calcPermCommonService;
    }

    /**
     * 根据组织就查询所有的，包含子的组织架构
     */
    public Map<String, List<OrgInfo>> getOrgTeamListByBoId(Set<Long> boIdSetStd, Set<Long> boIdSetCustom, Date effStartDate,
                                                           Date effEndDate) {
        // Returns early only when both id sets are empty; otherwise both repository queries run,
        // even when one of the sets is empty.
        if (CollectionUtils.isEmpty(boIdSetStd) && CollectionUtils.isEmpty(boIdSetCustom)) {
            return Maps.newHashMap();
        }
        DynamicObjectCollection dyColl = HROrgTeamStructRepository.getAllOrgTeamListByBoIdStd(boIdSetStd, effStartDate,
                effEndDate);
        DynamicObjectCollection dyCollCustom = HROrgTeamStructRepository.getAllOrgTeamListByBoIdCustom(boIdSetCustom,
                effStartDate, effEndDate);
        // Custom rows are appended to the standard collection, so the returned map mixes both
        // sources.
        dyColl.addAll(dyCollCustom);
        Map<String, List<OrgInfo>> dimOrgInfoMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dyn : dyColl) {
            Long id = dyn.getLong("orgteam");
            String strId = String.valueOf(id);
            OrgInfo orgInfo = new OrgInfo(id, dyn.getLong("parent"), dyn.getLong("otclassify"),
                    dyn.getString("structlongnumber"));
            orgInfo.setOrgTeamHisId(dyn.getLong("orgteamhisid"));
            orgInfo.setBsedTime(dyn.getDate("bsed"));
            orgInfo.setBsledTime(dyn.getDate("bsled"));
            orgInfo.setStructProjectId(dyn.getLong("structproject"));
            // Rows with the same orgteam id share one list under the id's string key, in query
            // order.
            List<OrgInfo> orgInfoList = dimOrgInfoMap.get(strId);
            if (CollectionUtils.isEmpty(orgInfoList)) {
                orgInfoList = Lists.newArrayListWithExpectedSize(10);
                dimOrgInfoMap.put(strId, orgInfoList);
            }
            orgInfoList.add(orgInfo);
        }
        return dimOrgInfoMap;
    }

    /**
     * 根据组织就查询所有的，包含子的组织架构
     */
    public List<OrgInfo> getOrgTeamList(Set<Long> orgIdSet, boolean isContainSub, Long structProject, Date effStartDate,
                                        Date effEndDate) {
        if (CollectionUtils.isEmpty(orgIdSet)) {
            return Lists.newArrayList();
        }
        DynamicObjectCollection dyColl = HROrgTeamStructRepository.getOrgTeamDyCollection(orgIdSet, isContainSub,
                structProject, effStartDate, effEndDate);
        // A null collection from the repository is treated as no rows.
        if (dyColl == null) {
            return Lists.newArrayList();
        }
        List<OrgInfo> result = Lists.newArrayListWithExpectedSize(dyColl.size());
        for (DynamicObject dyn : dyColl) {
            // Unlike the other two builders, this one does not set the structure project id on
            // OrgInfo.
            OrgInfo orgInfo = new OrgInfo(dyn.getLong("orgteam"), dyn.getLong("parent"), dyn.getLong("otclassify"),
                    dyn.getString("structlongnumber"));
            orgInfo.setOrgTeamHisId(dyn.getLong("orgteamhisid"));
            orgInfo.setBsedTime(dyn.getDate("bsed"));
            orgInfo.setBsledTime(dyn.getDate("bsled"));
            result.add(orgInfo);
        }
        return result;
    }

    /**
     * 取出所有的组织架构，组织层级，父级关系
     */
    public Map<Long, List<OrgInfo>> getAllOrgTeamList(Set<Long> structProjectSet, Date effStartDate, Date EffEndDate) {
        if (CollectionUtils.isEmpty(structProjectSet)) {
            return Maps.newHashMap();
        }
        // Projects whose team type is flagged custom go to the custom query; those flagged false
        // or missing from the map go to the standard one. For {1, 2} with map {1: true}, project 1
        // is custom and project 2 is standard.
        Map<Long, Boolean> structCustomMap = queryStructCustom(structProjectSet);
        Set<Long> customStructProjectSet = Sets.newHashSetWithExpectedSize(16);
        Set<Long> stdStructProjectSet = Sets.newHashSetWithExpectedSize(16);
        for (Long structId : structProjectSet) {
            if (Objects.equals(structCustomMap.get(structId), Boolean.TRUE)) {
                customStructProjectSet.add(structId);
            } else {
                stdStructProjectSet.add(structId);
            }
        }
        DynamicObjectCollection dyColl = HROrgTeamStructRepository.getAllOrgTeamListByStructStd(stdStructProjectSet,
                effStartDate, EffEndDate);
        DynamicObjectCollection customDyColl = HROrgTeamStructRepository.getAllOrgTeamListByStructCustom(customStructProjectSet,
                effStartDate, EffEndDate);
        // Both sources merge into one collection before the rows are grouped by structproject.
        dyColl.addAll(customDyColl);
        Map<Long, List<OrgInfo>> noAdminStructProjectOrgInfo = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dyn : dyColl) {
            OrgInfo orgInfo = new OrgInfo(dyn.getLong("orgteam"), dyn.getLong("parent"), dyn.getLong("otclassify"),
                    dyn.getString("structlongnumber"));
            Long structProject = dyn.getLong("structproject");
            List<OrgInfo> orgInfoList;
            // Each structure project gets one list, created the first time the project is seen,
            // holding its rows in query order.
            if (noAdminStructProjectOrgInfo.containsKey(structProject)) {
                orgInfoList = noAdminStructProjectOrgInfo.get(structProject);
            } else {
                orgInfoList = Lists.newArrayListWithExpectedSize(10);
                noAdminStructProjectOrgInfo.put(structProject, orgInfoList);
            }
            orgInfo.setOrgTeamHisId(dyn.getLong("orgteamhisid"));
            orgInfo.setBsedTime(dyn.getDate("bsed"));
            orgInfo.setBsledTime(dyn.getDate("bsled"));
            orgInfoList.add(orgInfo);
        }
        return noAdminStructProjectOrgInfo;
    }

    /**
     * 查询架构是否自定义
     */
    public Map<Long, Boolean> queryStructCustom(Set<Long> structProjectSet) {
        HRBaseServiceHelper structHelper = new HRBaseServiceHelper("haos_structproject");
        // The custom flag is read per project id through the project's classify and its team type.
        DynamicObjectCollection structDynaColl = structHelper.queryOriginalCollection(
                "id,otclassify.teamtype.iscustom", new QFilter[]{new QFilter("id", "in", structProjectSet)});
        Map<Long, Boolean> structCustomMap = Maps.newHashMap();
        for (DynamicObject dyna : structDynaColl) {
            // A project with no row is absent from the map, and getAllOrgTeamList treats an absent
            // project as standard.
            structCustomMap.put(dyna.getLong("id"), dyna.getBoolean("otclassify.teamtype.iscustom"));
        }
        return structCustomMap;
    }
}
