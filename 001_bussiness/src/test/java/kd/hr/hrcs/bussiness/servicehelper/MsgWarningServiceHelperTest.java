/*
 * Before each test, it saves message MSG1 from publisher 1002 with two subscriptions, SUB811
 * consumed by 1003 and SUB812 by 1001. It also saves an enabled admin 1001 and a disabled admin
 * 1002. Warning settings are saved only inside a test. receivers returns the receivers of the last
 * sent message, or null if none was sent.
 */
package kd.hr.hrcs.bussiness.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.hr.hrcs.bussiness.DynaPermSession;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Warnings of the message center: who gets them, the message sent and the warning text. */
class MsgWarningServiceHelperTest {

    private DynamicObject msg;

    @BeforeEach
    void load() {
        DynaPermSession.load("msgsubscribe");
        msg = new DynamicObject(Store.typeOf("hrcs_msgcenter"));
        msg.set("number", "MSG1");
        msg.set("puber", 1002L);
        DynamicObject row = msg.getDynamicObjectCollection("entryentity").addNew();
        row.set("msgsubno", "SUB811");
        row.set("consumer", 1003L);
        DynamicObject other = msg.getDynamicObjectCollection("entryentity").addNew();
        other.set("msgsubno", "SUB812");
        other.set("consumer", 1001L);
        Store.save(msg);
        admin(1001L, "1");
        admin(1002L, "0");
    }

    private static void admin(long user, String enable) {
        DynamicObject admin = new DynamicObject(Store.typeOf("hrcs_msgadminsetting"));
        admin.set("adminuserid", user);
        admin.set("enable", enable);
        admin.set("status", "C");
        Store.save(admin);
    }

    private static void settings(boolean admin, boolean puber, boolean suber) {
        DynamicObject set = new DynamicObject(Store.typeOf("hrcs_warningset"));
        set.set("number", "hrcs_msg_warningset");
        set.set("consumeadminuser", admin);
        set.set("consumepuber", puber);
        set.set("consumesuber", suber);
        Store.save(set);
    }

    private static String receivers() {
        List<DynamicObject> sent = Store.query("wf_msg_message");
        return sent.isEmpty() ? null : sent.get(sent.size() - 1).getString("receivers");
    }

    @Test
    void aWarningGoesToTheEnabledAdminsThePublisherAndTheSubscriptionsConsumerAsSet() {
        MsgWarningServiceHelper.sendMsgWarning(msg, "consume", "sub811");
        assertEquals(null, receivers(), "no warning settings, no warning");
        settings(false, true, true);
        MsgWarningServiceHelper.sendMsgWarning(msg, "consume", "sub811");
        // With the admin flag off, only publisher 1002 and SUB811's consumer 1003 receive it,
        // though the subscription number was given in lower case.
        assertEquals("1002,1003", receivers());
        MsgWarningServiceHelper.sendMsgWarning(msg, "rec", "SUB811");
        assertEquals(1, Store.query("wf_msg_message").size(), "the receive flags are not set");
        // An empty receiver list gives Long.MIN_VALUE instead of a message id.
        assertEquals(Long.MIN_VALUE, MsgWarningServiceHelper.sendMessage(1L, "t", List.of()));
        assertTrue(MsgWarningServiceHelper.checkIsMonitorAdmin(1001L));
        // 1002 has an admin record too, but it is disabled.
        assertFalse(MsgWarningServiceHelper.checkIsMonitorAdmin(1002L));
    }

    @Test
    void theWarningTextIsFilledFromTheMessage() {
        // ${number} is filled from the message, and the second placeholder follows the publisher
        // reference to its name; the message passed in is the saved one loaded back from the
        // store.
        assertEquals("消息MSG1发布人张三", MsgWarningServiceHelper.transformMsgWarningContext(
                Store.load("hrcs_msgcenter", msg.getPkValue()), "消息${number}发布人${hrcs_msgcenter.puber.name}"));
        // A null message gives the empty string, whatever the template.
        assertEquals("", MsgWarningServiceHelper.transformMsgWarningContext(null, "x"));
    }
}
