package kd.hr.hrcs.bussiness.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.OrgServiceUtil;

/**
 * HR业务单元: the root HR org and the orgs that are HR business units per business type.
 */
public class HRBUExtServiceHelper {

    private static final HRBaseServiceHelper ADMIN_ORG_HELPER = new HRBaseServiceHelper("haos_adminorghr");

    /** The admin org at the root of the HR org structure; null when there is none. */
    public static DynamicObject getRootHROrg() {
        Long rootId = OrgServiceUtil.getHRRootOrgId();
        // Without a root id no query is made.
        return rootId == null ? null : ADMIN_ORG_HELPER.queryOne("id,number,name", rootId);
    }

    /**
     * Business type (hbss_businesstype) to those of the orgs that are HR business units for it: an
     * org is one when it stands in the org structure of the type's controlling HR function.
     */
    public static Map<Long, List<Long>> getHROrgByIds(List<?> orgIds) {
        Map<Long, List<Long>> result = new HashMap<>();
        DynamicObject[] types = new HRBaseServiceHelper("hbss_businesstype").query("id,controlfuntype",
            new QFilter[] {new QFilter("controlfuntype", "is not null")});
        // Returns an empty map when no business type has a controlling function or when no org ids
        // are given.
        if (types.length == 0 || orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        DynamicObject[] structs = new HRBaseServiceHelper("bos_org_structure").query("org,view",
            new QFilter[] {new QFilter("org", "in", orgIds)});
        for (DynamicObject type : types) {
            // The type's controlling function id is matched against the view id of the structure
            // rows.
            long func = type.getLong("controlfuntype.id");
            List<Long> orgs = new ArrayList<>();
            for (DynamicObject struct : structs) {
                long orgId = struct.getLong("org.id");
                // An org with several structure rows in the same view is added once. For example,
                // a type with function 5 and structures (org 1, view 5), (org 1, view 5), (org 2,
                // view 6) gives [1]. Types with no match are left out.
                if (struct.getLong("view.id") == func && !orgs.contains(orgId)) {
                    orgs.add(orgId);
                }
            }
            if (!orgs.isEmpty()) {
                result.put(type.getLong("id"), orgs);
            }
        }
        return result;
    }
}
