/*
 * Tests the publisher form opened new over msgpublish.json. fill() sets the header, picks action
 * 9201 and adds two API rows from sources 9301 and 9303, and the form derives further fields from
 * those choices. The tests then save, reopen for editing and publish, stop or delete selected API
 * rows. They also check the guards for a stopped message and a missing app, and that subscribed
 * business types stay on the publisher.
 */
package kd.hr.hrcs.formplugin.web.msgcenter;

import static kd.hr.hrcs.formplugin.web.msgcenter.MsgTestData.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The message publisher form (hrcs_msgpublisher). */
class MsgPublishEditTest {

    private FormView view;

    @BeforeEach
    void open() {
        MsgTestData.load("msgpublish.json");
        view = Runner.open("hrcs_msgpublisher", OperationStatus.ADDNEW, null, null);
    }

    /**
     * Values are set through the model so the form's change handlers derive msgpubno, the cloud,
     * publishbd, actiontype and each row's apimethod.
     */
    private void fill() {
        view.getModel().setValue("number", "MP100");
        view.getModel().setValue("name", "入职事件");
        view.getModel().setValue("actionapp", "APPHRCS");
        view.selectF7("action", -1, java.util.List.of(9201L));
        // Each newentry adds a row before its apisource is set at that row's index.
        view.invokeOperation("newentry");
        view.getModel().setValue("apisource", 9301L, 0);
        view.invokeOperation("newentry");
        view.getModel().setValue("apisource", 9303L, 1);
    }

    /**
     * Selects the given rows and makes the first the focused one, so at least one index is needed.
     */
    private void select(int... rows) {
        ((EntryGrid) view.getControl("apientryentity")).selectRows(rows, rows[0]);
    }

    /**
     * Reloads by the form's primary key, so it reads saved values and only makes sense after a
     * save.
     */
    private DynamicObject stored() {
        return Store.load("hrcs_msgpublisher", view.getModel().getDataEntity().getPkValue());
    }

    @Test
    void aPublisherIsSavedWithUnpublishedApisThenItsApisAndTheMessageArePublished() {
        fill();
        DynamicObject data = view.getModel().getDataEntity();
        // Number MP100 is copied into msgpubno, app APPHRCS brings cloud HRCLOUD, business type
        // 9001 and action type 9101, and source 9303 gives row 1 the method transfer.
        assertEquals("MP100", data.getString("msgpubno"));
        assertEquals("HRCLOUD", data.getString("actioncloud.id"));
        assertEquals(9001L, data.getLong("publishbd"));
        assertEquals(9101L, data.getLong("actiontype"));
        assertEquals("transfer", data.getDynamicObjectCollection("apientryentity").get(1).getString("apimethod"));
        view.itemClick("bar_save");
        // Saved APIs start unpublished (N). Saving leaves the form in VIEW, so bar_modify is
        // needed before any row operation.
        assertEquals("N", stored().getDynamicObjectCollection("apientryentity").get(0).getString("apipubstatus"));
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        view.itemClick("bar_modify");
        select(0, 1);
        view.itemClick("bar_apipub");
        assertTrue(shown("发布成功"));
        assertEquals("P", stored().getDynamicObjectCollection("apientryentity").get(1).getString("apipubstatus"));
        // pubmsg publishes the header itself, setting pubstatus to P.
        view.itemClick("pubmsg");
        assertEquals("P", stored().getString("pubstatus"));
    }

    @Test
    void onlyPublishedApisStopAndPublishedOrSubscribedApisAreNotDeleted() {
        fill();
        view.itemClick("bar_save");
        view.itemClick("bar_modify");
        select(0, 1);
        view.itemClick("bar_stopentry");
        // Both rows are still unpublished, so stopping them fails for 2 of 2.
        assertTrue(shown("共2条API，停用成功0条，失败2条"));
        select(0);
        // Only row 0 is published before both rows are deleted. Row 0 is refused and row 1 goes,
        // which leaves API_ONBOARD as the single row.
        view.itemClick("bar_apipub");
        select(0, 1);
        view.itemClick("bar_deleteentry");
        assertTrue(shown("API_ONBOARD:只能删除未发布的数据"));
        assertEquals(1, view.getModel().getEntryEntity("apientryentity").size());
        assertEquals("API_ONBOARD", view.getModel().getValue("apinumber", 0));
    }

    @Test
    void apisOfAStoppedMessageAreNotPublishedAndActionsNeedABusinessType() {
        // Picking an action before an app is refused.
        view.selectF7("action", -1, null);
        assertTrue(shown("请先选择所属应用"));
        view.getModel().setValue("pubstatus", "S");
        // With the header status set to stopped (S), publishing APIs is refused.
        view.invokeOperation("apipub");
        assertTrue(shown("该消息发布状态为已停用，不能发布API"));
        view.getModel().setValue("actionapp", "APPHRCS");
        // Clearing the app after setting it also clears publishbd.
        view.getModel().setValue("actionapp", null);
        assertNull(view.getModel().getValue("publishbd"));
    }

    @Test
    void businessTypesWithActiveSubscriptionsStayOnThePublisher() {
        // Loads the subscription data as well, so publisher 801 has active subscriptions.
        MsgTestData.load("msgsubscribe.json");
        FormView published = Runner.open("hrcs_msgpublisher", OperationStatus.EDIT, 801L, null);
        published.itemClick("bar_modify");
        // Picking only 9001 would drop the other type, 调动, which is subscribed, so the pick is
        // refused and both types remain.
        published.selectF7("subbusfield", -1, java.util.List.of(9001L));
        assertTrue(shown("业务类型[调动]已订阅当前消息无法移除"));
        assertEquals(2, published.getModel().getDataEntity().getDynamicObjectCollection("subbusfield").size());
        ListSelectedRowCollection cleared = new ListSelectedRowCollection(java.util.List.of());
        cleared.setClearFlag(true);
        // A cleared selection with the clear flag set is passed to the close callback directly.
        // One business type survives it.
        published.closedCallBack(new CloseCallBack(MsgPublishEdit.class.getName(), "subbusfield"), cleared);
        assertEquals(1, published.getModel().getDataEntity().getDynamicObjectCollection("subbusfield").size());
    }
}
