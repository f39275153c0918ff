/*
 * Collects the org version ids that grants reach in a struct project that depends on a leading
 * project. For each value granted in the project, its org versions are kept when they sit in the
 * project or in the leading one. Subordinates are then added by long-number prefix from the
 * project's orgs, the leading project's orgs, or both. When the leading project is the admin
 * structure, the leading-side subordinates come from CalcPermAdminStructService instead.
 */
package kd.hr.hrcs.bussiness.service.perm.check.structcalc;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.hr.hrcs.common.constants.perm.PermissionConstants;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.OrgInfo;

/**
 * 依赖主导架构的组织架构下的授权组织计算
 */
public class CalcPermDependStructService {

    private static final CalcPermDependStructService INSTANCE = new CalcPermDependStructService();

    public static CalcPermDependStructService getInstance() {
        return INSTANCE;
    }

    /**
     * 授予架构 structId 的组织可在本架构或主导架构中：包含下级取本架构内的下级，主导架构包含下级取主导架构内的下级。
     * 返回组织的历史版本 id。
     */
    public Set<Long> calcDependStructOrg(Map<Long, List<OrgInfo>> structOrgInfo, List<DimValue> dimValues, Long structId,
                                         Long dependStructId, Map<String, List<OrgInfo>> dimOrgMapWithHis,
                                         Date effStartDate, Date effEndDate) {
        Set<Long> result = new HashSet<>();
        // Decides whether leading-project subordinates come from the preloaded org lists in the
        // loop or from the admin-structure calculation after it.
        boolean adminDepend = dependStructId == PermissionConstants.ADMIN_STRUCT_PROJECT;
        List<OrgInfo> structOrgs = structOrgInfo.getOrDefault(structId, Collections.emptyList());
        List<OrgInfo> dependOrgs = structOrgInfo.getOrDefault(dependStructId, Collections.emptyList());
        for (DimValue dimValue : dimValues) {
            if (!Objects.equals(dimValue.getStructProjectId(), structId)) {
                continue;
            }
            // The map is keyed by the value's string and may list versions from several projects;
            // those outside both projects are skipped.
            for (OrgInfo granted : dimOrgMapWithHis.getOrDefault(dimValue.getDimVal(), Collections.emptyList())) {
                if (!Objects.equals(granted.getStructProjectId(), structId)
                        && !Objects.equals(granted.getStructProjectId(), dependStructId)) {
                    continue;
                }
                result.add(granted.getOrgTeamHisId());
                // The prefix is the granted version's own long number, so a version found in the
                // leading project is matched against this project's orgs too.
                if (dimValue.isContainsSub()) {
                    CalcPermNoAdminStructService.addSubOrgs(result, structOrgs, granted);
                }
                if (dimValue.isAdminContainsSub() && !adminDepend) {
                    CalcPermNoAdminStructService.addSubOrgs(result, dependOrgs, granted);
                }
            }
        }
        // buildAdminOrgInfo expands the grants inside the leading structure; since the two
        // projects differ there, the admin include-subordinates flag decides.
        if (adminDepend) {
            for (OrgInfo orgInfo : CalcPermAdminStructService.getInstance().buildAdminOrgInfo(dimValues, structId,
                    dependStructId, effStartDate, effEndDate)) {
                result.add(orgInfo.getOrgTeamHisId());
            }
        }
        return result;
    }
}
