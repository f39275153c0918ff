/*
 * Exercises the role forms over rows reloaded before each test from an example JSON file: the
 * new-role form, member assignment, the data-rule and field batch-setting dialogs, and the
 * validity dialog. Each test opens a form through Runner, sets values or clicks, and checks the
 * model, the stored rows, the return data or the messages. shown() drains the host's collected
 * messages and shown(lines, text) searches a drained list, so each shown() call sees only messages
 * produced since the last one.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The role forms on the rows of examples/permrole.json (user 1001, roles ROLE1 and the disabled ROLE2). */
class RoleFormsTest {

    @BeforeEach
    void load() throws IOException {
        JSONObject session = JSON.parseObject(new String(Files.readAllBytes(Paths.get("../examples/permrole.json")), StandardCharsets.UTF_8));
        session.remove("steps");
        Runner.load(session);
    }

    private static List<String> shown() {
        return Host.drainShown();
    }

    private static boolean shown(List<String> lines, String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void newRoleChecksNameAndNumberAndOffersGroups() {
        FormView role = Runner.open("hrcs_modifyrole", OperationStatus.ADDNEW, null, Map.of("groupId", "301"));
        // A new role gets roletype ,1, and group 301 from the groupId param as its label group.
        assertEquals(",1,", role.getModel().getValue("roletype"));
        assertEquals(301L, ((kd.bos.dataentity.entity.DynamicObject) role.getModel().getValue("lblgroup")).getPkValue());
        // Drains the opening messages so the first name check sees only its own.
        shown();
        role.getModel().setValue("name", "HR专员");
        // HR专员 is a stored role name, so a field tip appears; 招聘专员 is free and produces none.
        assertTrue(shown(shown(), "field tip name: 角色名称已存在"));
        role.getModel().setValue("name", "招聘专员");
        assertFalse(shown(shown(), "已存在"));
        role.getModel().setValue("number", "R001");
        assertTrue(shown(shown(), "field tip number: 角色编码已存在"));
        role.selectF7("group", -1, List.of(302L));
        // The group picker offers both groups, 301 and 302.
        assertTrue(shown(shown(), "offers [301(G01), 302(G02)]"));
    }

    @Test
    void membersAreAddedFromPermissionFilesAndDeleted() {
        FormView members = Runner.open("hrcs_rolememassign", OperationStatus.ADDNEW, null,
                Map.of("roleId", "ROLE1", "roleProperty", "0", "viewStatus", "1"));
        // ROLE1 starts with one member row.
        assertEquals(1, members.getModel().getEntryRowCount("memberentry"));
        members.itemClick("add");
        // add opens a list of permission files on top of the host's form stack.
        ListView files = (ListView) Host.top();
        assertEquals(2, files.getRows().size());
        // While the picker is open one data-mutex row for assignmember exists, and closing the
        // picker removes it.
        assertEquals(1, Store.query("bos_datamutex", new QFilter("operationkey", "=", "assignmember")).size());
        files.select(List.of(501L, 502L));
        files.close();
        assertTrue(Store.query("bos_datamutex", new QFilter("operationkey", "=", "assignmember")).isEmpty());
        assertEquals(2, members.getModel().getEntryRowCount("memberentry"));
        // The added rows are not stored until the confirm is answered; Yes leaves three user-role
        // rows for ROLE1.
        assertTrue(members.hasConfirm());
        members.answer(MessageBoxResult.Yes);
        assertEquals(3, Store.query("hrcs_userrolerelat", new QFilter("role", "=", "ROLE1")).size());

        ((EntryGrid) members.getControl("memberentry")).selectRows(0);
        members.itemClick("delete");
        assertEquals(2, members.getModel().getEntryRowCount("memberentry"));
        // Deleting the selected first row also removes stored relation 601.
        assertTrue(Store.query("hrcs_userrolerelat", new QFilter("id", "=", 601L)).isEmpty());
    }

    @Test
    void membersOfDisabledRoleOrWithoutRightAreRefused() {
        FormView disabled = Runner.open("hrcs_rolememassign", OperationStatus.ADDNEW, null,
                Map.of("roleId", "ROLE2", "roleProperty", "0", "viewStatus", "1"));
        disabled.itemClick("add");
        assertTrue(shown(shown(), "该角色为禁用状态"));
        // A disabled role shows a message and opens nothing, so the member form stays on top.
        assertEquals(disabled, Host.top());

        // Removing function-permission row 951 makes delete refuse with the no-assign-permission
        // message.
        Store.delete("perm_userfuncperm", List.of(951L));
        FormView members = Runner.open("hrcs_rolememassign", OperationStatus.ADDNEW, null,
                Map.of("roleId", "ROLE1", "roleProperty", "0", "viewStatus", "1"));
        members.itemClick("delete");
        assertTrue(shown(shown(), "您没有角色管理“分配”操作的功能权限。"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void dataRuleBatchSettingReturnsCheckedItemsAndScheme() {
        FormView form = Runner.open("hrcs_databatchsetting", OperationStatus.ADDNEW, null,
                Map.of("entitytype", "hrpi_person", "parentid", "hrpi_app"));
        form.click("btnok");
        // With nothing chosen both items and scheme are reported as required; once items are
        // checked only the scheme is missing.
        assertTrue(shown(shown(), "权限项与方案不能为空"));
        // Check-all ticks each item box, and unticking one item clears check-all.
        form.getModel().setValue("checkallpermitemcb", true);
        assertEquals(Boolean.TRUE, form.getModel().getValue("4715e1f1000000acpermitemcb"));
        form.getModel().setValue("4715a0df000000acpermitemcb", false);
        assertEquals(Boolean.FALSE, form.getModel().getValue("checkallpermitemcb"));
        form.click("btnok");
        assertTrue(shown(shown(), "方案不能为空"));
        form.selectF7("datarulescheme", -1, List.of(801L));
        form.click("btnok");
        // Return data carries the scheme id and the ids of the two checked items.
        Map<String, Object> data = (Map<String, Object>) form.getReturnData();
        assertEquals(801L, data.get("datarulescheme"));
        assertEquals(2, ((Collection<?>) data.get("permitem.id")).size());
        assertTrue(form.isClosed());
    }

    @Test
    void dataRuleBatchSettingChecksAllAfterAnItemIsTickedAndUnticked() {
        FormView form = Runner.open("hrcs_databatchsetting", OperationStatus.ADDNEW, null,
                Map.of("entitytype", "hrpi_person", "parentid", "hrpi_app"));
        // Ticking then unticking an item first must not stop check-all from ticking the other item
        // afterwards.
        form.getModel().setValue("4715a0df000000acpermitemcb", true);
        form.getModel().setValue("4715a0df000000acpermitemcb", false);
        form.getModel().setValue("checkallpermitemcb", true);
        assertEquals(Boolean.TRUE, form.getModel().getValue("4715e1f1000000acpermitemcb"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void fieldBatchSettingLocksEditWhenNotViewable() {
        FormView form = Runner.open("hrcs_fieldbatchsetting", OperationStatus.ADDNEW, null, null);
        // Setting view to 1 forces edit to 1 and disables it; setting view back to 0 keeps edit at
        // 1 in the return data.
        form.getModel().setValue("comboview", "1");
        assertEquals("1", form.getModel().getValue("comboedit"));
        assertTrue(form.describe().contains("  disabled: comboedit"));
        form.getModel().setValue("comboview", "0");
        form.click("btnok");
        assertEquals("1", ((Map<String, Object>) form.getReturnData()).get("comboedit"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void validDialogDefaultsToThirtySixMonthsAndReturnsDates() {
        FormView dialog = Runner.open("hrcs_validdialog", OperationStatus.ADDNEW, null, null);
        java.util.Date start = (java.util.Date) dialog.getModel().getValue("validstart");
        java.util.Date end = (java.util.Date) dialog.getModel().getValue("validend");
        // The end is the start plus 36 months in the system zone, so a start in month 3 of year N
        // ends in month 3 of year N+3.
        assertEquals(start.toInstant().atZone(java.time.ZoneId.systemDefault()).plusMonths(36).toInstant(), end.toInstant());
        dialog.getModel().setValue("validend", null);
        dialog.click("btnok");
        // Without an end date the dialog returns no data.
        assertNull(dialog.getReturnData());
        dialog = Runner.open("hrcs_validdialog", OperationStatus.ADDNEW, null, null);
        dialog.click("btnok");
        // validend comes back as a string of digits.
        assertTrue(((Map<String, String>) dialog.getReturnData()).get("validend").matches("\\d+"));
    }
}
