/*
 * Expands the orgs granted in one struct project into org versions within the given admin-org
 * structure. Values of other projects are ignored, and each kept org id goes into one of two sets
 * by its subordinate flag. CalcPermCommonService then resolves one set with subordinates and the
 * other without, over the date range.
 */
package kd.hr.hrcs.bussiness.service.perm.check.structcalc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.OrgInfo;

/**
 * 管理员（行政）组织架构下的授权组织计算
 */
public class CalcPermAdminStructService {

    /**
     * Single shared instance; the class keeps no fields of its own state.
     */
    private static final CalcPermAdminStructService INSTANCE = new CalcPermAdminStructService();

    public static CalcPermAdminStructService getInstance() {
        return INSTANCE;
    }

    /**
     * 授予架构 structProject 的组织，在行政组织架构 dependStructProject 中展开：架构即其自身时按“包含下级”，
     * 依赖架构时按“主导架构包含下级”。返回组织的各历史版本。
     */
    public List<OrgInfo> buildAdminOrgInfo(List<DimValue> dimValues, long structProject, long dependStructProject,
                                           Date effStartDate, Date effEndDate) {
        Set<Long> orgIdsWithSub = new HashSet<>();
        Set<Long> orgIds = new HashSet<>();
        for (DimValue dimValue : dimValues) {
            if (!Objects.equals(dimValue.getStructProjectId(), structProject)) {
                continue;
            }
            // With structProject and dependStructProject both 5 the include-subordinates flag
            // decides; with 5 expanded in another structure, the admin include-subordinates flag
            // decides.
            boolean containsSub = structProject == dependStructProject ? dimValue.isContainsSub() : dimValue.isAdminContainsSub();
            (containsSub ? orgIdsWithSub : orgIds).add(Long.parseLong(dimValue.getDimVal()));
        }
        CalcPermCommonService commonService = CalcPermCommonService.getInstance();
        // An org granted both with and without subordinates lands in both sets, so its versions
        // can appear twice in the list.
        List<OrgInfo> result = new ArrayList<>(commonService.getOrgTeamList(orgIdsWithSub, true, dependStructProject,
                effStartDate, effEndDate));
        result.addAll(commonService.getOrgTeamList(orgIds, false, dependStructProject, effStartDate, effEndDate));
        return result;
    }
}
