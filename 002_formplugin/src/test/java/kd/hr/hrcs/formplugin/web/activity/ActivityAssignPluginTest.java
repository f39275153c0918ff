/*
 * Drives the assignment dialog opened from the activity-instance list and checks what it saves. It
 * looks at the instance's status and user lists, at one assignment record, and at a node log,
 * which appears only in the first case, where the task moves from status 10 to 20. The list view
 * is opened first because the dialog reads the instance id from that list's page cache and is
 * opened with the list as its parent. Each test reads its results back from the store rather than
 * from the dialog.
 */
package kd.hr.hrcs.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.formplugin.web.perm.dimension.PermDimensionSession;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Assigning a to-do task to handlers (examples/activity.json). */
class ActivityAssignPluginTest {

    /**
     * Parent view of every dialog opened here; it is opened again before each test.
     */
    private ListView list;

    @BeforeEach
    void load() throws IOException {
        // Reloaded before each test. The size checks below expect exactly one record or log per
        // assignment, so rows saved by an earlier test must not remain.
        PermDimensionSession.load("activity.json");
        list = Runner.openList("hrcs_activityins", null);
    }

    /**
     * Mimics the list's assign action. The instance id must be in the list's page cache under
     * actInsToAssign before Runner.open, because that is where the dialog looks for it. After
     * confirm, answering Yes accepts the message box the dialog raises. Users go in as one list:
     * assign("601", 1002L, 1003L) sets handlers to [1002, 1003].
     */
    private FormView assign(String insId, Long... users) {
        list.getPageCache().put("actInsToAssign", insId);
        FormView view = Runner.open("hrcs_activityassign", OperationStatus.ADDNEW, null, null, list);
        view.getModel().setValue("handlers", List.of(users));
        view.click("confirm");
        view.answer(MessageBoxResult.Yes);
        return view;
    }

    /**
     * Collects the ids of a multi-select base-data field in row order; each entry of the
     * collection holds its user id under fbasedataid_id.
     */
    private static List<Long> users(DynamicObject row, String field) {
        return row.getDynamicObjectCollection(field).stream().map(u -> u.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    @Test
    void assigningSavesTheTaskTheRecordAndTheNodeLog() {
        assign("601", 1002L, 1003L);
        DynamicObject ins = Store.load("hrcs_activityins", 601L);
        // The status moves from 10, the value the last test finds left unchanged, to 20.
        assertEquals("20", ins.getString("taskstatus"));
        assertEquals(List.of(1002L, 1003L), users(ins, "handlers"));
        // Here participants receive the same users as handlers, in the same order.
        assertEquals(List.of(1002L, 1003L), users(ins, "participants"));
        List<DynamicObject> records = Store.query("hrcs_actassignrec", new QFilter[0]);
        assertEquals(1, records.size());
        assertEquals(601L, records.get(0).getLong("activityins_id"));
        List<DynamicObject> logs = Store.query("hrcs_activitynodelog", new QFilter[0]);
        assertEquals(1, logs.size());
        // Joins five log fields into one string, so a single assertion checks the status
        // transition, the event, the workflow process instance and the node.
        assertEquals("10>20 ASSIGN 9001 UserTask1", logs.get(0).getString("fromstatus") + ">" + logs.get(0).getString("tostatus")
            + " " + logs.get(0).getString("event") + " " + logs.get(0).getLong("wfprocessinsid") + " " + logs.get(0).getString("wfnode"));
        // drainShown hands back the recorded messages and empties the record, so both checks must
        // use this one copy.
        List<String> shown = Host.drainShown();
        assertTrue(shown.contains("[hrcs_activityassign] closed"));
        assertTrue(shown.contains("[hrcs_activityins] operation refresh done"));
    }

    @Test
    void aTaskAlreadyPendingGetsNoNodeLogAndAnAutomaticFlowKeepsItsParticipants() {
        assign("602", 1003L);
        DynamicObject ins = Store.load("hrcs_activityins", 602L);
        assertEquals(List.of(1003L), users(ins, "handlers"));
        // Handlers are replaced, but participants stay empty for this instance.
        assertEquals(List.of(), users(ins, "participants"));
        assertEquals(0, Store.query("hrcs_activitynodelog", new QFilter[0]).size());
        assertEquals(1, Store.query("hrcs_actassignrec", new QFilter[0]).size());
    }

    @Test
    void withoutHandlersNothingIsSaved() {
        list.getPageCache().put("actInsToAssign", "601");
        FormView view = Runner.open("hrcs_activityassign", OperationStatus.ADDNEW, null, null, list);
        view.click("confirm");
        // The empty-handler check stops the dialog at confirm and no answer is given. The status
        // therefore stays 10 and no assignment record is written.
        assertTrue(Host.drainShown().contains("[hrcs_activityassign] error: 请至少选择一个处理人"));
        assertEquals("10", Store.load("hrcs_activityins", 601L).getString("taskstatus"));
        assertEquals(0, Store.query("hrcs_actassignrec", new QFilter[0]).size());
    }
}
