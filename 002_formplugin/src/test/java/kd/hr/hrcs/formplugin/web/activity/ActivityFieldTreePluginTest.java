/*
 * Opens the field-picker form with a small tree passed as JSON and checks what the form returns to
 * its caller. In single mode it returns the last clicked node as id and name, either on the OK
 * button or at once on a double click. In multi mode it returns only the checked leaves, each with
 * its parent and an isParent flag.
 */
package kd.hr.hrcs.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The field picker of the activity forms: one field by click or double click, or the checked leaves. */
class ActivityFieldTreePluginTest {

    /**
     * A root with one leaf (biznum) and one branch (activity) that holds a leaf. Checking both the
     * branch and its leaf still yields only the leaf.
     */
    private static final String TREE = "{\"id\":\"root\",\"parentid\":\"\",\"text\":\"待办任务\",\"children\":["
        + "{\"id\":\"biznum\",\"parentid\":\"root\",\"text\":\"业务单号\"},"
        + "{\"id\":\"activity\",\"parentid\":\"root\",\"text\":\"活动\",\"children\":[{\"id\":\"activity.name\",\"parentid\":\"activity\",\"text\":\"活动名称\"}]}]}";

    @BeforeEach
    void reset() {
        Runner.load(JSON.parseObject("{\"user\": {\"id\": 1001, \"orgId\": 100000}}"));
    }

    /**
     * Passes multiFlag, rowindex and the tree as custom parameters. The opening messages are
     * drained so that each test sees only what its own actions produce.
     */
    private static FormView open(boolean multi, int row) {
        FormView view = Runner.open("hrcs_activityfieldtree", OperationStatus.ADDNEW, null, Map.of("multiFlag", multi, "rowindex", row,
            "treenodes", TREE));
        Host.drainShown();
        return view;
    }

    @Test
    void theClickedFieldIsReturned() {
        FormView view = open(false, 1);
        ((TreeView) view.getControl("tv_fields")).fireNodeClick("activity.name");
        view.click("btnok");
        assertTrue(Host.drainShown().contains("[hrcs_activityfieldtree] returns {currNodeId=activity.name, currNodeName=活动名称}"));
    }

    @Test
    void checkedLeavesAreReturnedAndADoubleClickPicksAtOnce() {
        FormView multi = open(true, 0);
        TreeView tree = multi.getControl("tv_fields");
        // The branch is checked too, to show that non-leaf nodes are left out of the result.
        tree.fireNodeCheck("activity", true);
        tree.fireNodeCheck("activity.name", true);
        multi.click("btnok");
        assertTrue(Host.drainShown().contains("[hrcs_activityfieldtree] returns [{id=activity.name, parentid=activity, text=活动名称, isParent=false}]"));
        // A second picker, in single mode, opened within the same test.
        FormView single = open(false, 2);
        ((TreeView) single.getControl("tv_fields")).fireNodeClick("biznum");
        ((TreeView) single.getControl("tv_fields")).fireNodeDoubleClick("biznum");
        assertTrue(Host.drainShown().contains("[hrcs_activityfieldtree] returns {currNodeId=biznum, currNodeName=业务单号}"));
    }
}
