// Stand-in for the host platform: org units. The root org is the org of the org structure row
// (bos_org_structure) without parent, or 100000 when there is none.
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Queries;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {

    private static final long DEFAULT_ROOT_ORG_ID = 100000L;

    private OrgUnitServiceHelper() {
    }

    public static long getRootOrgId() {
        DynamicObjectCollection roots = Queries.query("bos_org_structure", "org.id as org",
                new QFilter[] {new QFilter("parent", "is null")}, null, 1);
        return roots.isEmpty() ? DEFAULT_ROOT_ORG_ID : roots.get(0).getLong("org");
    }
}
