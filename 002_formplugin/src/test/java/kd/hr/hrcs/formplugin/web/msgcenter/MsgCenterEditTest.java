/*
 * Tests the message record form opened for editing on record 901 of msgcenter.json. The first
 * three entry rows each take one resend path through the operation cell: delivered, blocked
 * because an earlier group message was not received, and failed with a log and a warning. The last
 * test sends consumer feedback through a test list and checks that handled records then open
 * read-only.
 */
package kd.hr.hrcs.formplugin.web.msgcenter;

import static kd.hr.hrcs.formplugin.web.msgcenter.MsgTestData.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The message record (hrcs_msgcenter): resending to subscribers, its logs and the consumer feedback test list. */
class MsgCenterEditTest {

    /**
     * Reopened on record 901 before each test.
     */
    private FormView view;

    @BeforeEach
    void open() {
        MsgTestData.load("msgcenter.json");
        view = Runner.open("hrcs_msgcenter", OperationStatus.EDIT, 901L, null);
    }

    /**
     * Reads the row from the store, not from the form, so assertions see what the operation saved.
     */
    private DynamicObject entry(int row) {
        return Store.load("hrcs_msgcenter", 901L).getDynamicObjectCollection("entryentity").get(row);
    }

    @Test
    void aResentMessageReachesTheSubscribersServiceAndTheRowIsReceived() {
        // Row 0 starts with status B and becomes A after it is delivered.
        assertEquals("B", view.getModel().getValue("operation", 0));
        assertEquals("APPHRCS", ((DynamicObject) view.getModel().getValue("actionapp")).getPkValue());
        view.cellClick("operation", 0);
        assertTrue(shown("message MSG901 of MP001 delivered to SUB811: 张三入职"));
        assertEquals("A", entry(0).getString("recstatus"));
        // The retry counter sits on the record header; one resend makes it 1.
        assertEquals(1, Store.load("hrcs_msgcenter", 901L).getInt("retrytimes"));
    }

    @Test
    void aMessageWhoseEarlierGroupMessageIsNotReceivedIsNotSent() {
        view.cellClick("operation", 1);
        // The lines are drained once and checked twice, because shown() drains on every call and a
        // second check would find nothing.
        List<String> shownLines = kd.bos.host.Host.drainShown();
        assertTrue(shownLines.stream().anyMatch(line -> line.contains("分组内前置消息未发送成功")));
        assertFalse(shownLines.stream().anyMatch(line -> line.contains("delivered")));
        assertEquals("B", entry(1).getString("recstatus"));
        // The counter still rises although row 1 was not sent.
        assertEquals(1, Store.load("hrcs_msgcenter", 901L).getInt("retrytimes"));
    }

    @Test
    void aFailedResendIsLoggedAndWarnsAdminsPublisherAndConsumer() {
        view.cellClick("operation", 2);
        // Row 2's subscriber service is absent, and the error text is saved into the row's
        // recmessage.
        assertTrue(shown("重试失败,请检查订阅方是否异常,原因：No service hpfs.IHpfsOnboardService"));
        assertEquals("No service hpfs.IHpfsOnboardService", entry(2).getString("recmessage"));
        DynamicObject warning = Store.query("wf_msg_message").get(0);
        // One warning goes out through the warning template to the users 1001 and 1002.
        assertEquals("1001,1002", warning.getString("receivers"));
        assertEquals("hrcs_msgcenter_warning", warning.getString("templatenumber"));
        // The log cell opens a list holding only the log of entry 9013.
        view.cellClick("log", 2);
        ListView logs = (ListView) kd.bos.host.Host.top();
        assertEquals(1, logs.getRows().size());
        assertEquals(9013L, logs.getRows().get(0).getLong("msgcenterentry"));
        logs.close();
        view.cellClick("recmsgoperation", 2);
        assertTrue(shown("message: No service hpfs.IHpfsOnboardService"));
        view.cellClick("operation", 0);
        // The first click delivers row 0 and marks it received. Its output is drained so that the
        // next check sees only what the repeat click produces.
        kd.bos.host.Host.drainShown();
        view.cellClick("operation", 0);
        assertTrue(kd.bos.host.Host.drainShown().isEmpty(), "a received row is not resent");
    }

    @Test
    void consumerFeedbackSetsTheHandleStatusAndHandledRowsAreLocked() {
        ListView list = Runner.openList("hrcs_msgcentertest", null);
        list.select(List.of(931L));
        // The feedback button acts on the selected test record: 931 marks row 2 handled, and 932
        // names a message 999 that does not exist.
        list.itemClick("tbl_data");
        assertTrue(shown("处理成功"));
        assertEquals("1", entry(2).getString("handlestatus"));
        list.select(List.of(932L));
        list.itemClick("tbl_data");
        assertTrue(shown("消息999不存在"));
        FormView handled = Runner.open("hrcs_msgcenter", OperationStatus.EDIT, 901L, null);
        // Once a row is handled, opening the record in EDIT falls back to VIEW.
        assertEquals(OperationStatus.VIEW, handled.getFormShowParameter().getStatus());
        assertTrue(Store.query("hrcs_msgcenter", new QFilter("entryentity.handlestatus", "=", "1")).size() >= 1);
    }
}
