/*
 * Drives the permission-file edit form through Runner over session rows that each test reloads
 * from an example JSON file, then checks model values, the tree control's text rendering and the
 * messages the host collected. newFile opens a blank form and clears the messages shown while
 * opening it. tree turns the org tree into one string, so each check compares plain text. The
 * tests cover the first org tree, refusing a user who already has a file, adding checked orgs to
 * the entry grid, stepping through search hits, and loading a stored file.
 */
package kd.hr.hrcs.formplugin.web.perm.permfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The permission-file edit form on the rows of examples/permfileedit.json. */
class PermFilesEditTest {

    @BeforeEach
    void load() throws IOException {
        // The path is relative to the working directory, so the test only finds the file when run
        // from a folder next to examples. Removing steps hands Runner.load the session data
        // without the recorded actions, since each test drives the form itself.
        JSONObject session = JSON.parseObject(new String(Files.readAllBytes(Paths.get("../examples/permfileedit.json")), StandardCharsets.UTF_8));
        session.remove("steps");
        Runner.load(session);
    }

    private static FormView newFile() {
        FormView view = Runner.open("hrcs_permfilesedit", OperationStatus.ADDNEW, null, null);
        // Drops what opening showed, so later checks see only messages caused by the test's own
        // actions.
        Host.drainShown();
        return view;
    }

    private static String tree(FormView view) {
        return ((TreeView) view.getControl("treeview")).describe();
    }

    @Test
    void openShowsTheAdminOrgTreeWithoutUnusedOrgs() {
        String tree = tree(newFile());
        // The whole tree is compared as one string, so any org added to the session rows or left
        // visible breaks the match.
        assertEquals("2001 \"集团总部\" [2002 \"华南事业部\" +[], 2003 \"华北事业部(已禁用)\"]", tree);
    }

    @Test
    void userWithAFileIsRefused() {
        FormView view = newFile();
        view.getModel().setValue("user", 1002L);
        // The rejected user is reset to null rather than kept, and the refusal arrives as a shown
        // message.
        assertNull(view.getModel().getValue("user"));
        assertTrue(Host.drainShown().stream().anyMatch(line -> line.contains("该用户已有对应的权限档案")));
    }

    @Test
    void checkedOrgsAreAddedOnceWithTheSubordinateFlag() {
        FormView view = newFile();
        TreeView tree = (TreeView) view.getControl("treeview");
        tree.fireNodeExpand("2002");
        tree.fireNodeCheck("2004", true);
        view.getModel().setValue("checkfield", true);
        view.click("btn_add");
        // 2004 is checked and added a second time, now with the subordinate flag off; the expected
        // list holds it once with its first flag, true, while 2003 gets false.
        tree.fireNodeCheck("2004", true);
        tree.fireNodeCheck("2003", true);
        view.getModel().setValue("checkfield", false);
        view.click("btn_add");
        assertEquals("[2004 true, 2003 false]", view.getModel().getEntryEntity("adminorgentry").stream()
                .map(row -> ((DynamicObject) row.get("adminorg")).getPkValue() + " " + row.getBoolean("containssub")).toList().toString());
        // Adding clears every check mark, so no node's rendering contains the word checked.
        assertTrue(tree(view).indexOf("checked") < 0);
    }

    @Test
    void searchStepsThroughTheMatchesAndStartsAgain() {
        FormView view = newFile();
        Search search = (Search) view.getControl("searchap");
        // Repeating the same text moves focus to the next match: 2002, then 2003, then a finished
        // tip, then back to 2002.
        search.fireSearch("事业部");
        assertTrue(tree(view).endsWith("focus 2002"));
        search.fireSearch("事业部");
        assertTrue(tree(view).endsWith("focus 2003"));
        search.fireSearch("事业部");
        assertTrue(Host.drainShown().stream().anyMatch(line -> line.endsWith("tip: 已完成搜索")));
        search.fireSearch("事业部");
        assertTrue(tree(view).endsWith("focus 2002"));
    }

    @Test
    void storedFileShowsTheUsersOrgRowsAndLocksTheUser() {
        // EDIT with the stored file id loads its org rows with their entry ids, disables the user
        // field and hides bar_enable.
        FormView view = Runner.open("hrcs_permfilesedit", OperationStatus.EDIT, 1000000000701L, null);
        DynamicObject row = view.getModel().getEntryEntity("adminorgentry").get(0);
        assertEquals(2002L, ((DynamicObject) row.get("adminorg")).getPkValue());
        assertEquals(4001L, row.getLong("entryid"));
        assertTrue(view.describe().contains("  disabled: user"));
        assertTrue(view.describe().contains("  hidden: bar_enable"));
    }
}
