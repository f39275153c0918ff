/*
 * Checks which roles a user may view: user 1001 reaches open, assigned, private and group-tree
 * roles, while user 1002, lacking admin groups, sees only the open one.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.role;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import kd.hr.hrcs.bussiness.DynaPermSession;
import org.junit.jupiter.api.Test;

class HRRolePermHelperTest {

    @Test
    void openAssignedPrivateAndGroupTreeRolesAreViewable() {
        DynaPermSession.load();
        assertEquals(Set.of("R1", "R2", "R3", "R4"), HRRolePermHelper.queryViewableRoles(1001L));
        assertEquals(Set.of("R1"), HRRolePermHelper.queryViewableRoles(1002L), "without admin groups only open roles");
    }
}
