/*
 * Tests the subscription form and list over msgsubscribe.json. A new subscription is built from
 * publisher 801 and consumer app APPHPFS, then checked for its derived fields and for subscribing
 * its API rows. Cancelling is confirmed for subscription 811 and refused for 813. The list's rows
 * and per-state buttons are read, list operations run on 811 and 812, and the inheritance detail
 * list is opened as an F7.
 */
package kd.hr.hrcs.formplugin.web.msgcenter;

import static kd.hr.hrcs.formplugin.web.msgcenter.MsgTestData.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The subscription form (hrcs_msgsubscriber) and the subscription list. */
class MsgSubEditTest {

    @BeforeEach
    void load() {
        MsgTestData.load("msgsubscribe.json");
    }

    @Test
    void aSubscriptionTakesThePublishedApisAndTheConsumerAppsBusinessType() {
        FormView view = Runner.open("hrcs_msgsubscriber", OperationStatus.ADDNEW, null, null);
        // Picking publisher 801 copies its APIs, and the saved record has two API rows.
        view.selectF7("msgpublisher", -1, List.of(801L));
        view.getModel().setValue("number", "SUB100");
        view.selectF7("consumerapp", -1, List.of("APPHPFS"));
        // The consumer-app picker is filtered to the chosen app's id.
        assertTrue(shown("selection list bos_devportal_bizapp [id in ('APPHPFS')]"));
        view.itemClick("bar_save");
        DynamicObject sub = Store.load("hrcs_msgsubscriber", view.getModel().getDataEntity().getPkValue());
        // On save, the number goes into msgsubno, the business type becomes 9002, the cloud
        // HRCLOUD comes from the app, and isnonoriginal is set to 1.
        assertEquals("SUB100", sub.getString("msgsubno"));
        assertEquals(9002L, sub.getLong("subscribebd"));
        assertEquals("HRCLOUD", sub.getString("consumercloud.id"));
        assertEquals("1", sub.getString("isnonoriginal"));
        assertEquals(2, sub.getDynamicObjectCollection("apientryentity").size());
        view.itemClick("bar_modify");
        ((EntryGrid) view.getControl("apientryentity")).selectRows(new int[] {0, 1}, 0);
        view.itemClick("bar_apisub");
        // API_TRANSFER is no longer available and is refused, while row 0 ends subscribed ("1").
        assertTrue(shown("API_TRANSFER:已不可用，不能订阅"));
        assertEquals("1", view.getModel().getValue("apisubstatus", 0));
    }

    @Test
    void unsubscribingAsksFirstWhereTheMessageAllowsItAndIsRefusedOtherwise() {
        FormView view = Runner.open("hrcs_msgsubscriber", OperationStatus.EDIT, 811L, null);
        view.itemClick("bar_cancelsub");
        // Cancelling asks first, and substatus stays 1 until the answer is Yes; after that it is
        // 0.
        assertEquals("1", Store.load("hrcs_msgsubscriber", 811L).getString("substatus"));
        view.answer(MessageBoxResult.Yes);
        assertEquals("0", Store.load("hrcs_msgsubscriber", 811L).getString("substatus"));
        ((EntryGrid) view.getControl("apientryentity")).selectRows(new int[] {0}, 0);
        // With the whole subscription now unsubscribed, the status of its API rows cannot be
        // changed.
        view.itemClick("bar_apisub");
        assertTrue(shown("订阅消息处于未被订阅状态，API消息不能修改状态"));
        FormView refused = Runner.open("hrcs_msgsubscriber", OperationStatus.EDIT, 813L, null);
        refused.itemClick("bar_cancelsub");
        // The message behind 813 does not allow cancelling, so its status stays 1.
        assertTrue(shown("当前订阅消息不允许取消订阅"));
        assertEquals("1", Store.load("hrcs_msgsubscriber", 813L).getString("substatus"));
    }

    @Test
    void theListShowsThePublishersDataAndTheButtonsOfEachSubscriptionState() {
        ListView list = Runner.openList("hrcs_msgsubscriber", null);
        // The first described line is not a row; rows start on the second.
        List<String> lines = list.describe();
        assertTrue(lines.get(1).contains("puber.name=张三, msgdomain.name=入职, msgactiontype.name=新增, pubstatus=P, msgmodifydate=2026/12/02"));
        assertTrue(lines.get(2).endsWith("listoperationcolumnap=[sub, disable(locked)]"));
        assertTrue(lines.get(3).endsWith("listoperationcolumnap=[unsub, enable]"));
        list.select(List.of(811L, 812L));
        list.invokeOperation("sub");
        // List operations take exactly one selected row, so two are refused.
        assertTrue(shown("仅能操作一条数据"));
        list.select(List.of(811L));
        list.invokeOperation("sub");
        assertTrue(shown("所选事件已被订阅，无需再次订阅"));
        list.select(List.of(812L));
        list.invokeOperation("enable");
        // 812 is not subscribed, so enable is refused, while sub then sets its status to 1.
        assertTrue(shown("未订阅所选业务事件，无法执行该操作。"));
        list.invokeOperation("sub");
        assertEquals("1", Store.load("hrcs_msgsubscriber", 812L).getString("substatus"));
        // Opened with isPub=1, the first row ends with enable=1.
        assertTrue(Runner.openList("hrcs_msgsubscriber", java.util.Map.of("isPub", "1")).describe().get(1).endsWith("enable=1"));
        // Opened as bos_listf7 with subDetail set, the detail list relabels its close button and
        // hides the grid's selection checkbox.
        Runner.openList("hrcs_msgsubscriber_inh", java.util.Map.of("subDetail", "1"), "bos_listf7");
        List<String> detail = kd.bos.host.Host.drainShown();
        assertTrue(detail.contains("[hrcs_msgsubscriber_inh] control btnclose changed: {text={zh_CN=关闭}}"));
        assertTrue(detail.contains("[hrcs_msgsubscriber_inh] client action updateControlMetadata: [gridview, {selcheckbox=false}]"));
    }
}
