// Stand-in for the host's HR base layer: the extension point of a role's member assignment: it
// may add filters to the selection list of permission files.
package kd.hr.hbp.business.extpoint.permission.role;

import kd.bos.list.ListShowParameter;

public interface IRoleAssignMemCusPlugin {

    default void customPermFileF7(ListShowParameter listShowParameter) {
    }
}
