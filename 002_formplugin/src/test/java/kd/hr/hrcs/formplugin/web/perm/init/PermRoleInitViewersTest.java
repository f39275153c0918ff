/*
 * Checks the two viewer forms that show an init record's roles as a grid: hrcs_roleinitfuncview,
 * with one column per role, and hrcs_roleinitdimview, with one column per enabled dimension. Each
 * test opens a viewer through PermInitSession, with record "900" or none. It then compares the
 * shown column list and the entry rows as text.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PermRoleInitViewersTest {

    @BeforeEach
    void load() {
        // Reloads the session before every test, so a grid built in one test is not seen by
        // another.
        PermInitSession.load();
    }

    @Test
    void functionViewerShowsOneRowPerPermissionItemAndOneColumnPerRoleWithFunctions() {
        // The returned text is the form's description. The column list is checked in it by
        // substring, with the full text as the failure message.
        String shown = PermInitSession.open("hrcs_roleinitfuncview", "900");
        // R03 has no function row and gets no column
        assertTrue(shown.contains("columns [rfunc_cloud 云, rfunc_app 应用, rfunc_entitytype 业务对象, rfunc_permitem 权限项, R01 人事专员, R02 薪酬专员]"), shown);
        assertEquals(List.of(
                "{id=0, seq=1, rfunc_cloud=人力云, rfunc_app=人员信息, rfunc_entitytype=员工, rfunc_permitem=查看, R01=√, R02=√}",
                "{id=0, seq=2, rfunc_cloud=人力云, rfunc_app=人员信息, rfunc_entitytype=员工, rfunc_permitem=修改, R01=, R02=√}",
                "{id=0, seq=3, rfunc_cloud=人力云, rfunc_app=HR通用服务, rfunc_entitytype=权限档案, rfunc_permitem=查看, R01=√, R02=}"),
                PermInitSession.rows("rolefuncentrymodel"));
        // The permission item column is fixed, so it stays visible while the role columns scroll.
        assertEquals(Boolean.TRUE, ((EntryGrid) Host.top().getControl("rolefuncentrymodel")).getColumnProperties().get("rfunc_permitem").get("isFixed"));
    }

    @Test
    void dimensionViewerShowsRolesByFunctionAgainstTheEnabledDimensions() {
        // The dimension columns are keyed by dimension id (41, 42), not by name.
        String shown = PermInitSession.open("hrcs_roleinitdimview", "900");
        // the disabled dimension 旧职级 gets no column; system preset first
        assertTrue(shown.contains("columns [rdim_rolename 角色, rdim_bucafunc 职能类型, 41 行政组织, 42 职级]"), shown);
        assertEquals(List.of(
                "{id=0, seq=1, rdim_rolename=人事专员, rdim_bucafunc=人事, 41=√, 42=√}",
                "{id=0, seq=2, rdim_rolename=人事专员, rdim_bucafunc=薪酬, 41=, 42=}",
                "{id=0, seq=3, rdim_rolename=薪酬专员, rdim_bucafunc=薪酬, 41=, 42=√}"),
                PermInitSession.rows("roledimentrymodel"));
    }

    @Test
    void withoutARecordTheViewersKeepTheirDesignedEntry() {
        // With no record id, the description lacks the "built at run time" marker and both entries
        // stay empty.
        assertFalse(PermInitSession.open("hrcs_roleinitfuncview", null).contains("built at run time"));
        assertTrue(PermInitSession.rows("rolefuncentrymodel").isEmpty());
        assertFalse(PermInitSession.open("hrcs_roleinitdimview", null).contains("built at run time"));
        assertTrue(PermInitSession.rows("roledimentrymodel").isEmpty());
    }
}
