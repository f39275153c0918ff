/*
 * Collects the org version ids granted in a struct project that has no leading project, and
 * provides the long-number prefix test that the dependent calculation reuses. Grants reach
 * versions through a map keyed by the value string; only versions of the same project are kept,
 * and subordinates are added when the value includes them. It also picks out the non-admin
 * projects among a mapping of projects to their leading projects.
 */
package kd.hr.hrcs.bussiness.service.perm.check.structcalc;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.hr.hrcs.common.constants.perm.PermissionConstants;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.OrgInfo;

/**
 * 非管理员组织架构（无主导架构）下的授权组织计算
 */
public class CalcPermNoAdminStructService {

    private static final CalcPermNoAdminStructService INSTANCE = new CalcPermNoAdminStructService();

    public static CalcPermNoAdminStructService getInstance() {
        return INSTANCE;
    }

    /**
     * 架构及其主导架构中，除行政组织架构外的所有架构。
     */
    public Set<Long> getNoAdminStructProjectSet(Map<Long, Long> mapStructProjects) {
        Set<Long> result = new HashSet<>();
        for (Map.Entry<Long, Long> entry : mapStructProjects.entrySet()) {
            for (Long structId : new Long[]{entry.getKey(), entry.getValue()}) {
                // Both a project and its leading project count; null, zero and the admin project
                // are dropped, e.g. {7 → admin, 9 → 0} gives {7, 9}.
                if (structId != null && structId != 0L && structId != PermissionConstants.ADMIN_STRUCT_PROJECT) {
                    result.add(structId);
                }
            }
        }
        return result;
    }

    /**
     * 授予架构 structId 的组织（及勾选包含下级时其在该架构内的下级）的历史版本 id。
     */
    public Set<Long> calcStructOrg(Map<Long, List<OrgInfo>> structOrgInfo, List<DimValue> dimValues, Long structId,
                                   Map<String, List<OrgInfo>> dimOrgMapWithHis) {
        Set<Long> result = new HashSet<>();
        List<OrgInfo> structOrgs = structOrgInfo.getOrDefault(structId, Collections.emptyList());
        for (DimValue dimValue : dimValues) {
            if (!Objects.equals(dimValue.getStructProjectId(), structId)) {
                continue;
            }
            for (OrgInfo granted : dimOrgMapWithHis.getOrDefault(dimValue.getDimVal(), Collections.emptyList())) {
                // Versions of the same org in other projects are ignored.
                if (Objects.equals(granted.getStructProjectId(), structId)) {
                    result.add(granted.getOrgTeamHisId());
                    if (dimValue.isContainsSub()) {
                        addSubOrgs(result, structOrgs, granted);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 加入 orgs 中长编码在 parent 之下的组织的历史版本 id。
     */
    static void addSubOrgs(Set<Long> result, List<OrgInfo> orgs, OrgInfo parent) {
        // The "!" suffix keeps the test to true descendants: for parent "A!B", "A!B!C" matches,
        // while "A!BC" and "A!B" itself do not.
        String prefix = parent.getStructLongNumber() + "!";
        for (OrgInfo org : orgs) {
            // Orgs without a long number are never taken as subordinates.
            if (org.getStructLongNumber() != null && org.getStructLongNumber().startsWith(prefix)) {
                result.add(org.getOrgTeamHisId());
            }
        }
    }
}
