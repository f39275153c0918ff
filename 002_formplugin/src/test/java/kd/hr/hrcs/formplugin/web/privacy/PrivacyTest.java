/*
 * Tests the privacy forms over an inline session: data role configs with their sort dialog, the
 * privacy switch parameters, and retention configs as a form and as a list. The session string
 * supplies app params, rows per entity and SQL inserts, and condition builds the filter JSON used
 * both inside it and in dialog filters. Each test opens a form through Runner, works its controls
 * or dialogs, then checks the model, the stored rows, the app params or the shown messages. shown
 * drains the collected messages, so each call sees only what happened since the last drain.
 */
package kd.hr.hrcs.formplugin.web.privacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Session rows: two clouds and their apps with one entity each, data role 300 with two sort rows,
 * a disabled retention config whose entries with periods 6 and 12 are inserted by SQL, and app
 * params with the privacy switch off and a minimum period of 6.
 */
class PrivacyTest {

    /**
     * The first sort row's condition has its quotes escaped so it stays valid inside this JSON
     * text; the second row has no condition at all.
     */
    private static final String SESSION = "{\"appParams\": {\"15NPDX/GJFOO\": {\"privacydataswitch\": false, \"minretentionperiod\": 6}},"
            + "\"rows\": {"
            + "\"bos_devportal_bizcloud\": [{\"id\": \"C-HR\", \"number\": \"HRMP\"}, {\"id\": \"C-FI\", \"number\": \"FI\"}],"
            + "\"bos_devportal_bizapp\": [{\"id\": \"A-HR\", \"number\": \"hrcs\", \"bizcloud\": \"C-HR\"},"
            + "  {\"id\": \"A-FI\", \"number\": \"gl\", \"bizcloud\": \"C-FI\"}],"
            + "\"bos_entityobject\": [{\"id\": \"E-TASK\", \"number\": \"hrcs_taskdemo\", \"bizapp\": \"A-HR\"},"
            + "  {\"id\": \"E-GL\", \"number\": \"gl_voucher\", \"bizapp\": \"A-FI\"}],"
            + "\"hrcs_dataroleconfig\": [{\"id\": 300, \"number\": \"DR01\", \"name\": \"离职员工\", \"businessobject\": \"E-TASK\","
            + "  \"entryentity\": [{\"id\": 301, \"entryname\": \"已完成\", \"condition\": \"" + condition("D").replace("\"", "\\\"") + "\"},"
            + "                    {\"id\": 302, \"entryname\": \"无条件\"}]}],"
            + "\"hrcs_retentionconfig\": [{\"id\": 400, \"number\": \"RC01\", \"enable\": \"0\"}]},"
            + "\"sql\": [\"insert into t_hrcs_retconfigentry (fentryid, fid, fseq, frolesortid, fretentionperiod) values (401, 400, 1, 301, 6)\","
            + "        \"insert into t_hrcs_retconfigentry (fentryid, fid, fseq, frolesortid, fretentionperiod) values (402, 400, 2, 302, 12)\"]}";

    private static String condition(String status) {
        // Builds a one-row filter on taskstatus equal to the given status, e.g. D for the first
        // stored sort row.
        return "{\"filterRow\": [{\"fieldName\": \"taskstatus\", \"compareType\": \"=\", \"value\": [{\"value\": \"" + status + "\"}]}]}";
    }

    @BeforeEach
    void load() {
        Runner.load(JSON.parseObject(SESSION));
    }

    private static boolean shown(String text) {
        return Host.drainShown().stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void dataRoleConfigAddsAndEditsSortRowsThroughTheDialog() {
        FormView role = Runner.open("hrcs_dataroleconfig", OperationStatus.EDIT, 300L, null);
        // addsort opens the hrcs_addsort dialog on top; confirming it appends a third row with the
        // name, the description and the C condition.
        role.itemClick("addsort");
        FormView dialog = Host.top();
        assertEquals("hrcs_addsort", dialog.getEntityId());
        dialog.getModel().setValue("name", "进行中");
        dialog.getModel().setValue("description", "未完成的任务");
        dialog.setFilter("filtergridap", JSON.parseObject(condition("C"), FilterCondition.class));
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        DynamicObjectCollection rows = role.getModel().getEntryEntity("entryentity");
        assertEquals(3, rows.size());
        assertEquals("进行中", rows.get(2).getString("entryname"));
        assertEquals("未完成的任务", rows.get(2).getString("entrydescription"));
        assertTrue(rows.get(2).getString("condition").contains("\"C\""));

        // Clicking row 0's name reopens the dialog with that row's values; confirming renames the
        // row in place without adding one.
        role.hyperLinkClick("entryname", 0);
        FormView edit = Host.top();
        assertEquals("已完成", edit.getModel().getValue("name").toString());
        edit.getModel().setValue("name", "已结束");
        edit.click("btnok");
        assertEquals("已结束", rows.get(0).getString("entryname"));
        assertEquals(3, rows.size());
        assertTrue(role.invokeOperation("save").isSuccess());
        // Saving stores all three rows.
        assertEquals(3, Store.load("hrcs_dataroleconfig", 300L).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void sortDialogRefusesDuplicatesAndConditionsThatDoNotFitTheEntity() {
        FormView role = Runner.open("hrcs_dataroleconfig", OperationStatus.EDIT, 300L, null);
        role.itemClick("addsort");
        FormView dialog = Host.top();
        // The trailing space does not keep this name apart from 已完成, so it is refused as a
        // duplicate.
        dialog.getModel().setValue("name", "已完成 ");
        dialog.click("btnok");
        assertTrue(shown("分类名称已存在，请重新填写"));

        dialog.getModel().setValue("name", "新分类");
        // A new name with the same condition as 已完成 is still refused.
        dialog.setFilter("filtergridap", JSON.parseObject(condition("D"), FilterCondition.class));
        dialog.click("btnok");
        assertTrue(shown("当前设置的分类条件与“已完成”相同"));

        // An empty filter equals the unconditioned row 无条件.
        dialog.setFilter("filtergridap", new FilterCondition());
        dialog.click("btnok");
        assertTrue(shown("当前设置的分类条件与“无条件”相同"));

        // A field the entity lacks keeps the dialog open, and the role keeps its two rows.
        dialog.setFilter("filtergridap", JSON.parseObject(condition("C").replace("taskstatus", "nosuchfield"), FilterCondition.class));
        dialog.click("btnok");
        assertFalse(dialog.isClosed());
        assertEquals(2, role.getModel().getEntryEntity("entryentity").size());
    }

    @Test
    void dataRoleConfigOffersOnlyHrBusinessObjectsAndNeedsOneForSorts() {
        FormView role = Runner.open("hrcs_dataroleconfig", OperationStatus.ADDNEW, null, null);
        role.itemClick("addsort");
        // addsort is refused until a business object is picked.
        assertTrue(shown("请先选择所属业务实体！"));
        // The F7 throws for the entity of the non-HR app and accepts the HR one.
        assertThrows(KDBizException.class, () -> role.selectF7("businessobject", -1, List.of("E-GL")));
        role.selectF7("businessobject", -1, List.of("E-TASK"));
        assertEquals("E-TASK", role.getModel().getDataEntity().getString("businessobject.id"));
    }

    @Test
    void privacySwitchWarnsWhenStoredPeriodsAreBelowTheNewMinimum() {
        FormView view = Runner.open("hrcs_privacyswitchconfig", OperationStatus.EDIT, null, null);
        // With the switch off the minimum period is disabled; turning it on leaves no control
        // disabled.
        assertTrue(view.describe().contains("  disabled: minretentionperiod"));
        view.getModel().setValue("privacydataswitch", true);
        assertFalse(view.describe().stream().anyMatch(line -> line.contains("disabled")));
        Host.drainShown();
        // Entry 401 stores 6, below 8, so a warning names 8; with 6 no stored period is below it
        // and nothing is shown.
        view.getModel().setValue("minretentionperiod", 8);
        assertTrue(shown("系统中已存在留存期小于[8]的留存期配置"));
        view.getModel().setValue("minretentionperiod", 6);
        assertTrue(Host.drainShown().isEmpty());
        assertTrue(view.invokeOperation("save").isSuccess());
        // Saving writes the switch into the app params.
        assertEquals(true, Host.getAppParams("15NPDX/GJFOO").get("privacydataswitch"));
    }

    @Test
    void retentionConfigFillsRowsFromTheRoleAndRefusesShortPeriods() {
        FormView view = Runner.open("hrcs_retentionconfig", OperationStatus.EDIT, 400L, null);
        // Picking data role 300 fills one row per sort, two in all, the second pointing at sort
        // 302.
        view.selectF7("role", -1, List.of(300L));
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals(302L, rows.get(1).getLong("rolesort.id"));
        // An app outside the HR cloud is refused with an exception.
        assertThrows(KDBizException.class, () -> view.selectF7("bizappid", -1, List.of("A-FI")));

        Host.drainShown();
        // 3 is below the minimum 6, so the value is cleared and a message shown; 6 equals the
        // minimum and is kept.
        view.getModel().setValue("retentionperiod", 3, 0);
        assertTrue(shown("留存期不得小于系统允许的最小留存期[6]个月。"));
        assertNull(view.getModel().getValue("retentionperiod", 0));
        view.getModel().setValue("retentionperiod", 6, 1);
        assertEquals(6, view.getModel().getValue("retentionperiod", 1));
    }

    @Test
    void retentionListTellsTheSwitchIsOffAndEnablesOnlyAfterYes() {
        ListView list = Runner.openList("hrcs_retentionconfig", null);
        // Opening the list while the switch is off shows the not-effective notice.
        assertTrue(shown("隐私数据留存参数未开启，隐私留存相关配置将不生效。"));
        list.select(List.of(400L));
        list.itemClick("tblenable");
        assertTrue(list.hasConfirm());
        // Answering No leaves enable at 0; Yes sets it to 1.
        list.answer(MessageBoxResult.No);
        assertEquals("0", Store.load("hrcs_retentionconfig", 400L).getString("enable"));

        list.itemClick("tblenable");
        list.answer(MessageBoxResult.Yes);
        assertEquals("1", Store.load("hrcs_retentionconfig", 400L).getString("enable"));

        // With the switch turned on, reopening the list shows no notice.
        Host.setAppParams("15NPDX/GJFOO", new JSONObject().fluentPut("privacydataswitch", true));
        Host.drainShown();
        Runner.openList("hrcs_retentionconfig", null);
        assertFalse(shown("隐私数据留存参数未开启"));
    }
}
