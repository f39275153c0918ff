/*
 * Exercises the relation configurations of hrcs_permrelatcfg from their list, the role sync forms
 * they lead to, and the task that grants items. Enable and disable set isassign on each
 * configuration. Disabling a configuration whose related item a role lacks opens
 * hrcs_syncroleperm. Its OK button opens a sch_taskprogress form, and Runner.tick advances that
 * form's progress bar; grants are then checked in t_perm_rolepermdetial. Another test opens
 * hrcs_syncrolesel directly with role data.
 */
package kd.hr.hrcs.formplugin.web.perm.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.db.DBRoute;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.common.util.HRDBUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Relation configurations (PermRelateConfigPlugin), the role sync forms (SyncEdit and its two forms) and the job. */
class PermRelateSyncTest {

    @BeforeEach
    void load() throws IOException {
        PermDimensionSession.load();
    }

    /**
     * Opens the configuration list with the given ids selected, ready for a list operation.
     */
    private static ListView configs(Object... ids) {
        ListView list = Runner.openList("hrcs_permrelatcfg", null);
        list.select(List.of(ids));
        return list;
    }

    /**
     * Reads the stored isassign flag of one configuration; it is "1" or "0" in these tests.
     */
    private static String isAssign(long id) {
        return Store.load("hrcs_permrelatcfg", id).getString("isassign");
    }

    /**
     * Checks the permission database for a grant of one item to one role, returning whether any
     * row exists.
     */
    private static boolean holds(String role, String item) {
        return HRDBUtil.query(DBRoute.permission, "select 1 from t_perm_rolepermdetial where froleid = ? and fpermitemid = ?",
                new Object[]{role, item}, rs -> rs.next());
    }

    @Test
    void enableSavesTheNotAllowedRowsAndReportsTheOthers() {
        // Of 801 and 802, only 802 is saved, and the operation result form reports one success and
        // one failure.
        configs(801L, 802L).invokeOperation("enable");
        assertEquals("1", isAssign(802));
        assertTrue(Host.drainShown().stream().anyMatch(s -> s.contains("bos_operationresult") && s.contains("成功1条，失败1条")));
        configs(802L).invokeOperation("disable");
        assertEquals("0", isAssign(802), "no relation follows the delete item: disabled at once");
    }

    @Test
    void disableAsksToSyncTheRolesMissingTheRelatedItemThenTheJobGrantsIt() {
        // Disabling 801 needs the related view item; role HR管理员 (R1) lacks it, so the sync form
        // opens with that row.
        configs(801L).invokeOperation("disable");
        FormView sync = Host.top();
        assertEquals("hrcs_syncroleperm", sync.getEntityId());
        assertEquals("PI_VIEW", sync.getModel().getEntryEntity("entryentity").get(0).getString("permitem.id"));
        assertEquals("HR管理员", sync.getModel().getEntryEntity("entryentity").get(0).getString("role"));
        Host.drainShown();
        // OK starts the sync task, and one tick of its progress bar reports one item synced for
        // one role.
        sync.click("btnok");
        assertEquals("sch_taskprogress", Host.top().getEntityId());
        Runner.tick(Host.top(), "progressbar");
        assertTrue(Host.drainShown().stream().anyMatch(s -> s.contains("同步1条关联权限项，更新1个角色")));
        assertTrue(holds("R1", "PI_VIEW"));
        assertEquals("0", isAssign(801));
        // Cancelling the sync form after the task still ends with the disable reported as
        // successful; isassign was already 0.
        sync.answer(MessageBoxResult.Cancel);
        assertTrue(Host.drainShown().stream().anyMatch(s -> s.contains("不允许独立授权成功")));
    }

    @Test
    void theSelectableFormSyncsOnlyTheSelectedRows() {
        // roleInfo maps each role id to the items it holds: R1 holds delete and R2 holds view,
        // both on hrpi_employee.
        FormView sel = Runner.open("hrcs_syncrolesel", OperationStatus.ADDNEW, null, Map.of("roleCount", 2, "roleInfo",
                "{\"R1\":[{\"appId\":\"hrpi\",\"entityNum\":\"hrpi_employee\",\"permId\":\"delete\"}],"
                        + "\"R2\":[{\"appId\":\"hrpi\",\"entityNum\":\"hrpi_employee\",\"permId\":\"view\"}]}"));
        EntryGrid grid = sel.getControl("entryentity");
        assertEquals(2, grid.getSelectRows().length, "all rows are selected when the form opens");
        // Only row 0 stays selected, so R1 gains PI_DEL while R2 keeps PI_EDIT and does not gain
        // PI_DEL.
        grid.selectRows(new int[]{0}, 0);
        sel.click("btnok");
        Runner.tick(Host.top(), "progressbar");
        assertTrue(holds("R1", "PI_DEL"));
        assertTrue(holds("R2", "PI_EDIT") && !holds("R2", "PI_DEL"));
        // With an empty selection, OK refuses with a prompt to select the sync rows first.
        grid.selectRows(new int[0], 0);
        Host.drainShown();
        sel.click("btnok");
        assertTrue(Host.drainShown().stream().anyMatch(s -> s.contains("请先选择同步数据")));
    }
}
