/*
 * Tests three message-center forms over msgcenter.json: the per-day counts of the publishing chart
 * card, adding picked users to the monitor admins list, and the warning settings form loading
 * stored setting 951 and taking a template returned by its picker. The helper saves bare message
 * records so the chart has known send times to count.
 */
package kd.hr.hrcs.formplugin.web.msgcenter;

import static kd.hr.hrcs.formplugin.web.msgcenter.MsgTestData.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The publishing chart card, the monitor admins list and the warning settings form. */
class MsgCenterCardsTest {

    @BeforeEach
    void load() {
        MsgTestData.load("msgcenter.json");
    }

    /**
     * Saves a message with only a publisher and a send time, which is enough for the chart's
     * per-day count.
     */
    private static void message(long puber, Date sendTime) {
        DynamicObject msg = new DynamicObject(Store.typeOf("hrcs_msgcenter"));
        msg.set("puber", puber);
        msg.set("sendtime", sendTime);
        Store.save(msg);
    }

    @Test
    void theChartCountsTheMessagesSentOnEachOfTheLastSevenDays() {
        // The three seeded messages are removed so that only the four saved below are counted.
        Store.delete("hrcs_msgcenter", List.of(900L, 901L, 902L));
        long day = 86_400_000L;
        // Start of today in the default time zone, taken from Joda-Time.
        long todayStart = new org.joda.time.DateTime().withTimeAtStartOfDay().getMillis();
        message(1001, new Date(todayStart + 1000));
        message(1002, new Date(todayStart + 2000));
        // Two messages fall today, one two days back and one exactly seven days back. The series
        // has seven slots with today last, so [0, 0, 0, 0, 1, 0, 2] puts 1 two slots before today
        // and leaves the seven-day-old message out.
        message(1001, new Date(todayStart - 2 * day + 5000));
        message(1001, new Date(todayStart - 7 * day + 5000));
        Runner.open("hrcs_msgpubchartcard", OperationStatus.ADDNEW, null, null);
        assertTrue(shown("series 消息数据量 [0, 0, 0, 0, 1, 0, 2]"));
        FormView monitor = Runner.open("hrcs_msgmymonitor", OperationStatus.ADDNEW, null, null);
        // With the monitor form as its parent, the chart counts fewer messages: today drops from 2
        // to 1, while the day two back keeps its 1.
        Runner.open("hrcs_msgpubchartcard", OperationStatus.ADDNEW, null, null, monitor);
        assertTrue(shown("series 消息数据量 [0, 0, 0, 0, 1, 0, 1]"));
    }

    @Test
    void pickedUsersNotYetListedBecomeMonitorAdmins() {
        ListView list = Runner.openList("hrcs_msgadminsetting", null);
        // The new-admin button opens a user picker as the top form.
        list.itemClick("tblnewadmin");
        ListView users = (ListView) Host.top();
        users.select(List.of(1001L, 1002L));
        // Closing the picker hands back both users. 1001 is already listed and is reported rather
        // than added, so only 1002 becomes the third row.
        users.close();
        assertTrue(shown("[管理员],已存在清单中，无需重复新增"));
        assertEquals(3, Store.query("hrcs_msgadminsetting").size());
        DynamicObject added = Store.query("hrcs_msgadminsetting").get(2);
        assertEquals(1002L, added.getLong("adminuserid"));
        assertEquals("zhangsan", added.getString("number"));
        assertEquals("1", added.getString("enable"));
    }

    @Test
    void theWarningSettingsFormEditsTheOneStoredSettingAndTakesThePickedTemplate() {
        FormView view = Runner.open("hrcs_warningset", OperationStatus.ADDNEW, null, null);
        // Although the form opens in ADDNEW, it loads the stored setting 951 rather than a blank
        // one.
        assertEquals(951L, view.getModel().getDataEntity().getLong("id"));
        view.click("recmsgtemp");
        // The template editor opens modal and receives the entity, the license flag, the source
        // and the field's current text.
        assertTrue(shown("shows form hrcs_msgtempcontext (Modal, ADDNEW) {entityNumber=hrcs_msgcenter, isIgnoreLicense=true, FROM=MSG, value=消息${number}接收失败}"));
        Host.top().close();
        ClosedCallBackEvent back = new ClosedCallBackEvent(view, "consumemsgtemp", Map.of("value", "消息${number}处理失败"));
        // Simulates the template picker returning for consumemsgtemp by giving a fresh plug-in the
        // open view and calling its close callback directly.
        new MsgWarningSetEdit() {
            {
                setView(view);
            }
        }.closedCallBack(back);
        view.invokeOperation("save");
        assertEquals("消息${number}处理失败", Store.load("hrcs_warningset", 951L).getString("consumemsgtemp"));
    }
}
