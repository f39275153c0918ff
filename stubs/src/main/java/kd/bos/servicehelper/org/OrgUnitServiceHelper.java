// Stand-in for the host platform: org units. The root org is the org of the org structure row
// (bos_org_structure) without parent, or 100000 when there is none; the root node of a view's org
// tree is the org of that view's structure row without parent (enabled only unless asked).
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Queries;
import kd.bos.org.model.OrgTreeParam;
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

    /** The root node of the org tree of the view (id: the org id, text: its name); null when the view has no root. */
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        DynamicObjectCollection roots = Queries.query("bos_org_structure", "org.id as org, org.name as name",
                new QFilter[] {new QFilter("view", "=", param.getOrgViewId()), new QFilter("parent", "is null"),
                        param.isIncludeDisable() ? null : new QFilter("org.enable", "=", true)}, null, 1);
        if (roots.isEmpty()) {
            return null;
        }
        DynamicObject root = roots.get(0);
        return new TreeNode("", root.getString("org"), root.getString("name"));
    }
}
