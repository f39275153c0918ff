/*
 * Exercises the admin group permission form for groups at levels 2, 3 and 4, loaded from an
 * example session. Each test opens the form through open. It then drives the pending and assigned
 * trees for system permissions, apps and business units by checking nodes, searching and clicking
 * add or delete buttons. Results are read back as one-line text from TreeView.describe. Saves are
 * checked against rows queried from the store, including the lock rows in bos_datamutex, and
 * messages are matched against the drained shown list.
 */
package kd.hr.hrcs.formplugin.web.perm.hradmin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The admin group permission form on the rows of examples/admingroup.json: groups G2 (level 2), G3 (3) and G4 (4). */
class AdminGroupPermEditTest {

    /**
     * Common prefix of the group ids; appending the level gives the id, e.g. level 4 is
     * 1770000000000001004 and its parent is 1770000000000001003.
     */
    private static final String G = "177000000000000100";

    @BeforeEach
    void load() throws IOException {
        // Reloads the file's rows before every test, with the recorded steps removed, so each test
        // starts from the same data.
        JSONObject session = JSON.parseObject(new String(Files.readAllBytes(Paths.get("../examples/admingroup.json")), StandardCharsets.UTF_8));
        session.remove("steps");
        Runner.load(session);
    }

    private static FormView open(int group) {
        // Opens the detail form in edit mode with no pk. The group, its parent one level up and
        // the level travel only as string custom params.
        return Runner.open("hrcs_admingroupdetail", OperationStatus.EDIT, null,
                Map.of("adminGroupId", G + group, "adminGroupParentId", G + (group - 1), "level", String.valueOf(group)));
    }

    private static String tree(FormView view, String key) {
        // One-line rendering of a tree: ids with quoted names, children in brackets and "checked"
        // after checked nodes; the assertions compare this text.
        return ((TreeView) view.getControl(key)).describe();
    }

    /**
     * Fires one check or uncheck event per node in the given order, and the form reacts to each
     * before the next.
     */
    private static void check(FormView view, String key, boolean checked, String... nodes) {
        for (String node : nodes) {
            ((TreeView) view.getControl(key)).fireNodeCheck(node, checked);
        }
    }

    private static void search(FormView view, String key, String text) {
        ((Search) view.getControl(key)).fireSearch(text);
    }

    private static void bizTab(FormView view) {
        ((Tab) view.getControl("tabap")).fireTabSelected("tabpage_bizunit");
    }

    /**
     * Takes the collected messages, so a message is matched only by the first check after the step
     * that showed it.
     */
    private static boolean shown(String text) {
        return Host.drainShown().stream().anyMatch(line -> line.contains(text));
    }

    private static long count(String entity, String field, Object value) {
        // Counts stored rows of the entity whose field equals the value.
        return Store.query(entity, new QFilter(field, "=", value)).size();
    }

    @Test
    void levelTwoGroupOpensWithTheFullTreesAndTheTipInsteadOfTheDataRange() {
        FormView view = open(2);
        assertTrue(shown("shows form hrcs_admingrouptip"));
        String sys = tree(view, "systree");
        assertTrue(sys.contains("cloud#0QLCSO6KKZC9 \"基础服务云\"") && sys.contains("entity#bos_user@bos_sys"));
        assertTrue(sys.contains("permitem#P02@haos_adminorg|haos_app"));
        // Even the full tree leaves out gl_voucher, hspm_app and P03 on hrpi_person.
        assertFalse(sys.contains("gl_voucher") || sys.contains("hspm_app") || sys.contains("P03@hrpi_person"));
        // The text ends with four closing brackets, and cloud 0PEIU203SX4Y comes after cloud
        // 83bfebc800000bac, which pins the order of the clouds.
        assertTrue(sys.endsWith("]]]]") && sys.lastIndexOf("cloud#0PEIU203SX4Y") > sys.indexOf("cloud#83bfebc800000bac"));
        assertEquals("-1 \"待分配\" [cloud#0PEIU203SX4Y \"人力云\" +[app#hrpi_app|0PEIU203SX4Y \"人员信息\", app#haos_app|0PEIU203SX4Y \"组织发展\"]]",
                tree(view, "apptree"));
        search(view, "sysleftsearch", "用户");
        assertEquals("-1 \"待分配\" [cloud#83bfebc800000bac \"系统服务云\" [app#bos_sys \"系统管理\" [entity#bos_user@bos_sys \"用户\" "
                + "+[permitem#P01@bos_user|bos_sys \"查看\"]]]]", tree(view, "systree"));
        // An empty search text must restore exactly the tree seen before searching.
        search(view, "sysleftsearch", "");
        assertEquals(sys, tree(view, "systree"));
        // The business unit tab is selected before every read of orgtree in these tests.
        bizTab(view);
        assertEquals("-1 \"待分配\" [100 \"(100) 集团\" [101 \"(101) 华东公司\" +[], 104 \"(104) 华南公司\"]]", tree(view, "orgtree"));
        assertEquals("-1 \"已分配\" [101 \"(101) 华东公司\", 104 \"(104) 华南公司\"]", tree(view, "selectedorgtree"));
        // Opening in edit mode leaves exactly one lock row for this group's id.
        assertEquals(1, count("bos_datamutex", "dataobjid", G + 2));
    }

    @Test
    void restrictedGroupOffersOnlyItsParentsRanges() {
        // Level 4 is a restricted group, so its pending trees hold only what its level 3 parent
        // has.
        FormView view = open(4);
        assertEquals("-1 \"待分配\" [cloud#83bfebc800000bac \"系统服务云\" [app#bos_sys \"系统管理\" +[entity#perm_role@bos_sys \"角色\" "
                + "+[permitem#P01@perm_role|bos_sys \"查看\"]]], cloud#0PEIU203SX4Y \"人力云\" [app#hrpi_app \"人员信息\" "
                + "+[entity#hrpi_person@hrpi_app \"人员\" +[permitem#P01@hrpi_person|hrpi_app \"查看\", permitem#P02@hrpi_person|hrpi_app \"修改\"]]]]",
                tree(view, "systree"));
        // The group's stored ranges load into the entries: two buentry rows, and an orgentry whose
        // first orgrange is 303.
        assertEquals(2, view.getModel().getEntryEntity("buentry").size());
        assertEquals("303", view.getModel().getEntryEntity("orgentry").get(0).getString("orgrange"));
        bizTab(view);
        assertEquals("-1 \"待分配\" [101 \"(101) 华东公司\" [102 \"(102) 上海分公司\", 103 \"(103) 杭州分公司\"]]", tree(view, "orgtree"));
        assertEquals("-1 \"已分配\" [102 \"(102) 上海分公司\"]", tree(view, "selectedorgtree"));
    }

    @Test
    void orgsAreAddedAndRemovedWithAndWithoutSubordinates() {
        FormView view = open(4);
        bizTab(view);
        view.click("btn_addorg");
        // Add with nothing checked is refused with a prompt to pick a pending node first.
        assertTrue(shown("请先选择“待选业务单元”节点。"));
        check(view, "orgtree", true, "103");
        view.click("btn_addorg");
        assertEquals("-1 \"已分配\" [102 \"(102) 上海分公司\", 103 \"(103) 杭州分公司\"]", tree(view, "selectedorgtree"));
        // Adding moves 103 to the assigned tree and clears every check on the pending tree.
        assertFalse(tree(view, "orgtree").contains("checked"));
        check(view, "selectedorgtree", true, "102");
        view.click("btn_deleteorg");
        assertEquals("-1 \"已分配\" [103 \"(103) 杭州分公司\"]", tree(view, "selectedorgtree"));
        check(view, "orgtree", true, "101");
        // With bizleftincludesub off, checking 101 checks only 101 and leaves 102 and 103
        // unchecked.
        assertEquals("-1 \"待分配\" [101 \"(101) 华东公司\" checked [102 \"(102) 上海分公司\", 103 \"(103) 杭州分公司\"]]", tree(view, "orgtree"));
        check(view, "orgtree", false, "101");
        view.getModel().setValue("bizleftincludesub", true);
        check(view, "orgtree", true, "101");
        // With bizleftincludesub on, checking 101 also checks 102 and 103, and unchecking 101
        // clears all three.
        assertEquals("-1 \"待分配\" [101 \"(101) 华东公司\" checked [102 \"(102) 上海分公司\" checked, 103 \"(103) 杭州分公司\" checked]]",
                tree(view, "orgtree"));
        check(view, "orgtree", false, "101");
        assertFalse(tree(view, "orgtree").contains("checked"));
        check(view, "orgtree", true, "-1");
        // Checking root -1 marks -1, 101, 102 and 103. Splitting on "checked" yields one more
        // piece than there are matches, hence minus one, giving 4.
        assertEquals(4, tree(view, "orgtree").split("checked").length - 1);
    }

    @Test
    void appsAndSystemPermissionsMoveBetweenTheTrees() {
        FormView view = open(4);
        view.click("btn_addapp");
        assertTrue(shown("请先选择“待选应用”节点。"));
        check(view, "apptree", true, "app#haos_app|0PEIU203SX4Y");
        view.click("btn_addapp");
        assertTrue(tree(view, "selectedapptree").contains("app#haos_app|0PEIU203SX4Y \"组织发展\""));
        // The app just added becomes buentry row 1 with buclass 1.
        assertEquals("1", view.getModel().getEntryEntity("buentry").get(1).getString("buclass"));
        check(view, "selectedapptree", true, "app#hrpi_app|0PEIU203SX4Y");
        view.click("btn_delapp");
        // Deleting hrpi_app leaves haos_app as the only assigned app.
        assertEquals("-1 \"已分配\" [cloud#0PEIU203SX4Y \"人力云\" +[app#haos_app|0PEIU203SX4Y \"组织发展\"]]", tree(view, "selectedapptree"));
        check(view, "systree", true, "permitem#P02@hrpi_person|hrpi_app");
        view.click("btn_addsys");
        assertTrue(tree(view, "selectedsystree").contains("permitem#P02@hrpi_person|hrpi_app \"修改\""));
        check(view, "selectedsystree", true, "permitem#P01@hrpi_person|hrpi_app");
        view.click("btn_delsys");
        assertFalse(tree(view, "selectedsystree").contains("P01@hrpi_person"));
        // The previous delete removed the only checked node, so this delete finds nothing checked
        // and is refused.
        view.click("btn_delsys");
        assertTrue(shown("请先选择“已分配权限”节点。"));
    }

    @Test
    void searchesFilterTheTreesAndAnEmptyTextRestoresThem() {
        // Group 3's assigned trees hold 102 and the 人员 entries that the right-side searches
        // filter.
        FormView view = open(3);
        bizTab(view);
        String full = tree(view, "orgtree");
        search(view, "bizleftsearch", "杭州");
        assertEquals("-1 \"待分配\" [103 \"(103) 杭州分公司\"]", tree(view, "orgtree"));
        search(view, "bizleftsearch", "");
        assertEquals(full, tree(view, "orgtree"));
        search(view, "bizrightsearch", "上海");
        assertEquals("-1 \"已分配\" [102 \"(102) 上海分公司\"]", tree(view, "selectedorgtree"));
        search(view, "sysleftsearch", "角色");
        assertEquals("-1 \"待分配\" [cloud#83bfebc800000bac \"系统服务云\" [app#bos_sys \"系统管理\" [entity#perm_role@bos_sys \"角色\" "
                + "+[permitem#P01@perm_role|bos_sys \"查看\", permitem#P02@perm_role|bos_sys \"修改\"]]]]", tree(view, "systree"));
        search(view, "sysrightsearch", "人员");
        // Right-side searches filter the assigned trees, separately from the left-side ones.
        assertFalse(tree(view, "selectedsystree").contains("perm_role"));
        search(view, "appleftsearch", "组织");
        assertEquals("-1 \"待分配\" [cloud#0PEIU203SX4Y \"人力云\" [app#haos_app|0PEIU203SX4Y \"组织发展\"]]", tree(view, "apptree"));
        search(view, "apprightsearch", "人员");
        assertFalse(tree(view, "selectedapptree").contains("haos_app"));
    }

    @Test
    void saveWritesTheChangedRangesAndNotifiesTheGroupsUsers() {
        FormView view = open(4);
        bizTab(view);
        check(view, "orgtree", true, "103");
        view.click("btn_addorg");
        check(view, "apptree", true, "app#haos_app|0PEIU203SX4Y");
        view.click("btn_addapp");
        check(view, "systree", true, "permitem#P01@perm_role|bos_sys");
        view.click("btn_addsys");
        // The app just added is entry row 1, and it needs bucarange and orgrange before save;
        // without them save stops with the missing range message.
        view.getModel().setValue("bucarange", List.of(102L), 1);
        view.getModel().setValue("orgrange", "311", 1);
        view.itemClick("btn_save");
        assertTrue(shown("保存成功。"));
        // Every count is for group 1770000000000001004: two files, two apps, two function
        // permissions, one bucafunc 202 row and two org rows.
        assertEquals(2, count("hrcs_admingroupfile", "admingroup", Long.parseLong(G + 4)));
        assertEquals(2, count("perm_admingroupapp", "usergroup", Long.parseLong(G + 4)));
        assertEquals(2, count("perm_admingroupfunperm", "usergroup", Long.parseLong(G + 4)));
        assertEquals(1, Store.query("hrcs_admingroupfunc", new QFilter("bucafunc", "=", 202L), new QFilter("admingroup", "=", Long.parseLong(G + 4))).size());
        assertEquals(2, Store.query("hrcs_admingrouporg", new QFilter("admingroup", "=", Long.parseLong(G + 4))).size());
        // User 2003 gets exactly one permission notice from the save.
        assertEquals(1, count("hrcs_permnotice", "user", 2003L));
        assertTrue(tree(view, "selectedapptree").contains("haos_app"));
    }

    @Test
    void saveRefusesAMissingOrTakenNameAndEmptyRanges() {
        FormView view = open(4);
        view.getModel().setValue("name", "");
        view.itemClick("btn_save");
        // Here save asks for confirmation first, and each attempt is answered Yes before its
        // message is read.
        assertTrue(view.hasConfirm());
        view.answer(MessageBoxResult.Yes);
        assertTrue(shown("名称不能为空。"));
        view.getModel().setValue("name", "华东管理员组");
        view.itemClick("btn_save");
        view.answer(MessageBoxResult.Yes);
        // 华东管理员组 is already used by another group, so the name is rejected.
        assertTrue(shown("名称已存在。"));
        view.getModel().setValue("name", "上海管理员组");
        check(view, "apptree", true, "app#haos_app|0PEIU203SX4Y");
        view.click("btn_addapp");
        view.itemClick("btn_save");
        view.answer(MessageBoxResult.Yes);
        assertTrue(shown("默认分类的职能类型组织必须设置范围"));
        view.getModel().setValue("bucarange", List.of(102L), 1);
        // Clearing orgrange on row 0 leaves the first org structure without any range value.
        view.getModel().setValue("orgrange", "", 0);
        view.itemClick("btn_save");
        view.answer(MessageBoxResult.Yes);
        assertTrue(shown("前1个组织架构中必须设置任意一个组织架构范围值。"));
        // The refused saves add no haos_app row, so the count stays at 2.
        assertEquals(0, count("perm_admingroupapp", "app", "haos_app") - 2);
    }

    @Test
    void aLevelTwoGroupSavesWithoutAnOrgEntry() {
        FormView view = open(2);
        // Level 2 has no orgentry to fill, so a description change alone saves.
        view.getModel().setValue("description", "集团");
        view.itemClick("btn_save");
        assertTrue(shown("保存成功。"));
    }

    @Test
    void aDescendantEditorCannotSaveAfterItsAncestorSaved() {
        // The child editor opens before its parent saves. The parent's save then makes the child's
        // later save fail with a prompt to reopen.
        FormView child = open(4);
        FormView parent = open(3);
        parent.getModel().setValue("description", "华东");
        parent.itemClick("btn_save");
        parent.answer(MessageBoxResult.Yes);
        assertTrue(shown("保存成功。"));
        child.getModel().setValue("bucarange", List.of(102L), 1);
        child.getModel().setValue("orgrange", "311", 1);
        child.itemClick("btn_save");
        assertTrue(shown("保存失败，上级管理员权限变动，请退出后重新打开"));
    }

    @Test
    void closingWithChangesAsksAndYesReleasesTheLock() {
        FormView view = open(4);
        view.getModel().setValue("description", "临时");
        view.close();
        // Closing with changes only asks. Cancel keeps the form open and the lock row in place.
        assertFalse(view.isClosed());
        view.answer(MessageBoxResult.Cancel);
        assertFalse(view.isClosed());
        assertEquals(1, count("bos_datamutex", "dataobjid", G + 4));
        view.close();
        view.answer(MessageBoxResult.Yes);
        assertTrue(view.isClosed());
        // Yes closes the form and deletes the lock row.
        assertEquals(0, count("bos_datamutex", "dataobjid", G + 4));
    }

    @Test
    void aGroupLockedByAnotherUserOpensForViewing() {
        FormView first = open(4);
        first.closeWithoutAsking();
        // The lock rows still stored for group 4 after closing are handed to user 2001, so the
        // next open finds the record held by someone else.
        Store.query("bos_datamutex", new QFilter("dataobjid", "=", G + 4)).forEach(lock -> {
            lock.set("user", 2001L);
            Store.save(lock);
        });
        FormView view = open(4);
        assertTrue(shown("张三正在编辑该记录，以查看方式打开。"));
        // The form then opens in VIEW status after a message naming the holder.
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
    }
}
