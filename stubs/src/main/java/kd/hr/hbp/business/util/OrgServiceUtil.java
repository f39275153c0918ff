// Stand-in for the host's HR base layer: org helpers. The root org of the HR business units (and
// of HR) is the host's root org; the admin root org is the top of the admin org structure.
package kd.hr.hbp.business.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Queries;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgServiceUtil {

    private OrgServiceUtil() {
    }

    public static Long getBuRootOrgId() {
        return OrgUnitServiceHelper.getRootOrgId();
    }

    public static Long getHRRootOrgId() {
        return OrgUnitServiceHelper.getRootOrgId();
    }

    /** The admin org at the top of the admin org structure (its row without parent); null when there is none. */
    public static Long getAdminRootOrgId() {
        DynamicObjectCollection roots = Queries.query("haos_adminorgstructure", "orgteam.id as orgteam",
                new QFilter[] {new QFilter("parentorgteam", "is null")}, null, 1);
        return roots.isEmpty() ? null : roots.get(0).getLong("orgteam");
    }
}
