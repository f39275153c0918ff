/*
 * Tests the org-team preview tree form hrcs_ottreepreview. The session file holds both the rows
 * and a list of recorded open steps; the steps are taken out before loading, and each test opens
 * the form with one step's params, expands nodes and compares the tree's text form of id, quoted
 * name and bracketed children.
 */
package kd.hr.hrcs.formplugin.web.perm.ot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The org-team preview tree on the rows of examples/otpreview.json (user 1002, an all-org admin). */
class OTTreePreviewPluginTest {

    /**
     * Recorded open steps, picked by position, so the tests depend on the order in the file.
     */
    private JSONArray steps;
    private FormView view;

    @BeforeEach
    void load() throws IOException {
        JSONObject session = JSON.parseObject(new String(Files.readAllBytes(Paths.get("../examples/otpreview.json")), StandardCharsets.UTF_8));
        // The steps are removed from the session, which is then loaded without them.
        steps = (JSONArray) session.remove("steps");
        Runner.load(session);
    }

    /** Opens the preview with the params of the session's open step n. */
    private TreeView open(int step) {
        return open(step, Map.of());
    }

    private TreeView open(int step, Map<String, Object> extraParams) {
        // Copying into a HashMap lets extra params be added to or override the step's own.
        Map<String, Object> params = new HashMap<>(steps.getJSONObject(step).getJSONObject("params"));
        params.putAll(extraParams);
        // The view is kept so a test can read other controls after opening.
        view = Runner.open("hrcs_ottreepreview", OperationStatus.ADDNEW, null, params);
        return view.getControl("treeview");
    }

    @Test
    void selectedOrgWithSubordinatesShowsItsAdminChildren() {
        TreeView tree = open(0);
        // Expanding 101 shows its disabled child as well, its name marked as disabled.
        tree.fireNodeExpand("101");
        assertEquals("101 \"华南公司\" [102 \"深圳分部（已禁用）\"]", tree.describe());
    }

    @Test
    void allSelectedRootIsTheCommonAncestorAndOnlyThePathsOpen() {
        // Before any expand the common root shows no children; each expand loads one level.
        TreeView tree = open(3);
        assertEquals("100 \"集团\" []", tree.describe());
        tree.fireNodeExpand("100");
        tree.fireNodeExpand("101");
        assertEquals("100 \"集团\" [101 \"华南公司\" [102 \"深圳分部（已禁用）\"], 103 \"研发部\"]", tree.describe());
    }

    @Test
    void crossTeamScopeShowsOnlyTheProjectTeamsBelow() {
        // The cross-team scope shows only project team 201 under 101, not admin child 102.
        TreeView tree = open(7);
        tree.fireNodeExpand("101");
        assertEquals("101 \"华南公司\" [201 \"项目组A\"]", tree.describe());
    }

    @Test
    void crossTeamScopeWithTipsStillQueriesTheReliedOnProject() {
        // The tips param leaves the tree as it is and fills the tips label with text naming it.
        TreeView tree = open(7, Map.of("tips", "项目团队"));
        tree.fireNodeExpand("101");
        assertEquals("101 \"华南公司\" [201 \"项目组A\"]", tree.describe());
        assertEquals("当前展示数据为即时查询数据，当前分配的项目团队详情如下：", ((Label) view.getControl("tips")).getText());
    }

    @Test
    void businessOrgRootIsTheCommonAncestorOfTheSelectedOrgs() {
        // Business orgs give their common ancestor 110 as the root, unexpanded.
        assertEquals("110 \"华南公司\" []", open(10).describe());
    }

    @Test
    void businessOrgNodesExpandToTheirChildren() {
        TreeView tree = open(10);
        tree.fireNodeExpand("110");
        assertEquals("110 \"华南公司\" [111 \"深圳公司\", 112 \"广州公司\"]", tree.describe());
    }
}
