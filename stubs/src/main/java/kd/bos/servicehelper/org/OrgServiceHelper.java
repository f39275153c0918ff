// Stand-in for the host platform: org structures. The orgs below an org in a view are the orgs of
// the bos_org_structure rows of that view whose long number starts with the org's long number
// and "!".
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Queries;
import kd.bos.orm.query.QFilter;

public class OrgServiceHelper {

    private OrgServiceHelper() {
    }

    /** The ids of every org below the given orgs in the view; onlyEnabled keeps enabled orgs only. */
    public static List<Long> getAllSubordinateOrgs(String viewId, List<Long> orgIds, boolean onlyEnabled) {
        QFilter viewFilter = new QFilter("view", "=", Long.valueOf(viewId));
        List<Long> result = new ArrayList<>();
        for (DynamicObject node : Queries.query("bos_org_structure", "longnumber",
                new QFilter[] {viewFilter, new QFilter("org", "in", orgIds)}, null, -1)) {
            QFilter below = new QFilter("longnumber", "like", node.getString("longnumber") + "!%");
            QFilter enabled = onlyEnabled ? new QFilter("org.enable", "=", true) : null;
            for (DynamicObject sub : Queries.query("bos_org_structure", "org.id as org",
                    new QFilter[] {viewFilter, below, enabled}, null, -1)) {
                if (!result.contains(sub.getLong("org"))) {
                    result.add(sub.getLong("org"));
                }
            }
        }
        return result;
    }

    /** The org's long number in the view ("number"); an empty map when the org is not in the view. */
    public static Map<String, Object> getOrgLongProperty(String viewId, long orgId) {
        Map<String, Object> property = new HashMap<>();
        for (DynamicObject node : Queries.query("bos_org_structure", "longnumber",
                new QFilter[] {new QFilter("view", "=", Long.valueOf(viewId)), new QFilter("org", "=", orgId)}, null, 1)) {
            property.put("number", node.getString("longnumber"));
        }
        return property;
    }
}
