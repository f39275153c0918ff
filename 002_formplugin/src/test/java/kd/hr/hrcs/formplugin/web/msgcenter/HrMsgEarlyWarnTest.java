/*
 * Drives the message center's early-warning hooks against the rows of msgwarn.json, which are
 * loaded again before each test. One test runs the host's warning job end to end and checks both
 * the warning message and the exception logs it writes. The other two call the receiver hook and
 * the write-out hook directly, on a message record whose rows are first changed in memory.
 */
package kd.hr.hrcs.formplugin.web.msgcenter;

import static kd.hr.hrcs.formplugin.web.msgcenter.MsgTestData.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The early-warning extension points of the message center, as the host's warning job calls them. */
class HrMsgEarlyWarnTest {

    @BeforeEach
    void load() {
        MsgTestData.load("msgwarn.json");
    }

    @Test
    void theWarningJobWarnsTheConsumersOfUnhandledMessagesAndMarksEachMessagesNewestLog() {
        // The job is started by class name, and only schedule WS01 is passed to it.
        Runner.runTask("kd.bos.entity.earlywarn.EarlyWarnJob", Map.of("schedule", "WS01"));
        assertTrue(shown("message \"消息未处理预警\" sent to 1003"));
        // Log 981 gets exactly one warning entry, of type A, and log 982 also ends with exactly
        // one entry.
        DynamicObjectCollection warnings = Store.load("hrcs_msgexceptionlog", 981L).getDynamicObjectCollection("entryentity");
        assertEquals(1, warnings.size());
        assertEquals("A", warnings.get(0).getString("warningtype"));
        assertEquals(1, Store.load("hrcs_msgexceptionlog", 982L).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void onlyReceivedRowsNotHandledAndWithoutFeedbackNameTheirConsumer() {
        DynamicObject msg = Store.load("hrcs_msgcenter", 901L);
        DynamicObjectCollection rows = msg.getDynamicObjectCollection("entryentity");
        // Only row 0 is given a consumer. Row 2 is marked received ("A") and handled ("1") so that
        // it drops out, which leaves 1001 as the single expected id.
        rows.get(0).set("consumer", 1001L);
        rows.get(2).set("recstatus", "A");
        rows.get(2).set("handlestatus", "1");
        List<Long> ids = new HrMsgEarlyWarnCustomReceiver().getReceiverIds(null, new DynamicObject[] {msg});
        assertEquals(List.of(1001L), ids);
        // Once row 0's handle status is blanked, the same call returns no receivers at all.
        rows.get(0).set("handlestatus", "");
        assertTrue(new HrMsgEarlyWarnCustomReceiver().getReceiverIds(null, new DynamicObject[] {msg}).isEmpty());
    }

    @Test
    void aBatchFirstSentWithinSevenDaysIsWarnedAsB() {
        DynamicObject msg = Store.load("hrcs_msgcenter", 901L);
        // The send time is seven days less one minute ago, 604,740,000 ms before now, so it lies
        // just inside the seven-day window.
        msg.set("sendtime", new Date(System.currentTimeMillis() - 7 * 86_400_000L + 60_000L));
        DynamicObjectCollection batch = new DynamicObjectCollection(Store.typeOf("hrcs_msgcenter"), null);
        batch.add(msg);
        new HrMsgIEarlyWarnWriteOut().writeOut(batch, null);
        // Writing out the one-message batch turns the first warning entry of log 982 into type B.
        assertEquals("B", Store.load("hrcs_msgexceptionlog", 982L).getDynamicObjectCollection("entryentity").get(0).getString("warningtype"));
        // An empty batch writes nothing, so log 982 keeps its single entry.
        new HrMsgIEarlyWarnWriteOut().writeOut(new DynamicObjectCollection(Store.typeOf("hrcs_msgcenter"), null), null);
        assertEquals(1, Store.load("hrcs_msgexceptionlog", 982L).getDynamicObjectCollection("entryentity").size());
    }
}
