/*
 * Covers the role selection list and the admin group lookups of HRRolePermHelper on the dynascheme
 * fixture, with a scheme form open as the parent page.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.role;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.mvc.list.ListView;
import kd.hr.hrcs.bussiness.DynaPermSession;
import org.junit.jupiter.api.Test;

class HRRoleF7Test {

    @Test
    void roleF7ListsTheEnabledViewableRoles() {
        DynaPermSession.load("dynascheme");
        Runner.open("hrcs_dynascheme", OperationStatus.EDIT, 90L, null);
        Host.drainShown();
        HRRolePermHelper.showRoleF7(null, Host.top());
        assertEquals(List.of("[hrcs_dynascheme] shows form hrcs_rolelist (Modal, ADDNEW) {}"), Host.drainShown());
        assertEquals(List.of("R1", "R2", "R4"), ((ListView) Host.top()).getRows().stream()
                .map(row -> row.getString("id")).collect(Collectors.toList()), "R3 is disabled, R5 not viewable");
    }

    @Test
    void adminGroupsNewestFirstAndTheirUsers() {
        DynaPermSession.load("dynascheme");
        // List.copyOf keeps the helper's iteration order, so groups must come newest first, 9
        // before 3; the no-argument call uses the current user.
        assertEquals(List.of(9L, 3L), List.copyOf(HRRolePermHelper.queryUserAdminGroups(1003L)));
        assertEquals(List.of(2L), List.copyOf(HRRolePermHelper.queryUserAdminGroups()));
        // Members of group 2 come back as a Long array in this exact order.
        assertArrayEquals(new Long[] {1001L, 1002L}, HRRolePermHelper.queryAdminGrpUsers(2L));
    }
}
