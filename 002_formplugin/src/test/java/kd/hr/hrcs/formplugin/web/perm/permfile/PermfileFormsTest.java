/*
 * Runs three permission-file forms over rows reloaded before each test from an example JSON file:
 * the group editor's parent picker, the sync dialog and the group tree dialog. Tests open forms
 * through Runner, fire control events, and read back shown messages, list parameters, the closed
 * state or stored member rows. shown drains all collected messages and reports whether any
 * contains the text, so each call also clears what earlier steps showed.
 */
package kd.hr.hrcs.formplugin.web.perm.permfile;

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
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The permission-file group editor, the group tree dialog and the sync dialog on the rows of examples/permfile.json. */
class PermfileFormsTest {

    /**
     * Two stored permission files that the group tree dialog moves together.
     */
    private static final long FILE1 = 1000000000701L;
    private static final long FILE2 = 1000000000702L;

    @BeforeEach
    void load() throws IOException {
        JSONObject session = JSON.parseObject(new String(Files.readAllBytes(Paths.get("../examples/permfile.json")), StandardCharsets.UTF_8));
        session.remove("steps");
        Runner.load(session);
    }

    private static boolean shown(String text) {
        return Host.drainShown().stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void parentGroupPickerShowsTheGroupCaptionWithoutTitle() {
        FormView view = Runner.open("hrcs_permfilegrp", OperationStatus.ADDNEW, null, null);
        ListShowParameter list = new ListShowParameter();
        ((BasedataEdit) view.getControl("parent")).fireBeforeF7Select(new BeforeF7SelectEvent(view.getControl("parent"), -1, list));
        // The picker's list gets the group caption and has its title turned off before it opens.
        assertEquals("用户权限档案组", list.getCaption());
        assertFalse(list.isShowTitle());
    }

    @Test
    void syncDialogOffersEnabledAuditedStatusesOfConfiguredStagesAndReturnsThem() {
        FormView view = Runner.open("hrcs_syncpermfile", OperationStatus.ADDNEW, null, null);
        view.click("btnok");
        // Confirming with no status picked shows the prompt for the labour-relation status.
        assertTrue(shown("请选择“用工关系状态”"));
        view.selectF7("laborrelstatus", -1, List.of(871L));
        // The offers line lists what the F7 could pick: only 871, numbered S01.
        assertTrue(shown("offers [871(S01)]"));
        view.click("btnok");
        assertTrue(view.isClosed());
    }

    @Test
    void groupTreeMovesTheFilesToTheFocusedGroupButNotToTheRoot() {
        FormView list = Runner.openList("hrcs_permfiles", null);
        // Both file ids go in as one comma-joined string, with the list view as the dialog's
        // parent.
        FormView view = Runner.open("hrcs_permfilegrptree", OperationStatus.ADDNEW, null, Map.of("permfiles", FILE1 + "," + FILE2), list);
        TreeView tree = view.getControl("usergrouptree");
        assertTrue(tree.describe().contains("801 \"总部\" +[]"));
        view.click("btnsave");
        // Saving while only the root is present or focused is refused with a message.
        assertTrue(shown("不能选择根节点"));
        // Expanding 801 loads its children so that 802 can be clicked and focused.
        tree.fireNodeExpand("801");
        tree.fireNodeClick("802");
        view.click("btnsave");
        assertTrue(shown("操作成功") && view.isClosed());
        // Both files now belong to group 802 and none to 803.
        List<?> members = Store.query("hrcs_permfilegrpmember", new QFilter("permfilegrp", "=", 802L));
        assertEquals(2, members.size());
        assertTrue(Store.query("hrcs_permfilegrpmember", new QFilter("permfilegrp", "=", 803L)).isEmpty());
    }
}
