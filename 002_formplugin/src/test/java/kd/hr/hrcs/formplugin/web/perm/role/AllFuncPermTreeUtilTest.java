/*
 * Builds the role form's all-function permission tree with AllFuncPermTreeUtil over rows and
 * tables reloaded before each test, then fires expand events and compares the tree's text
 * rendering. The tree shows clouds, then apps, then entities, then permission items, with node ids
 * joined by # and a type suffix. openTree registers the listener, fills the top level and expands
 * a path of nodes in order, each node needing its parent expanded first. Other tests delete stored
 * rows before building to show how order configs and relations shape the result, and check the app
 * condition built by getHRCondition.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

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
import kd.bos.host.Runner;
import kd.bos.host.Store;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The all-function permission tree on the role form, over the rows and tables of examples/funcpermtree.json (user 2001, admin group of hrpi and htm). */
class AllFuncPermTreeUtilTest {

    /**
     * Tree control of a fresh role form, replaced in each setup.
     */
    private TreeView tree;

    @BeforeEach
    void load() throws IOException {
        JSONObject session = JSON.parseObject(new String(Files.readAllBytes(Paths.get("../examples/funcpermtree.json")), StandardCharsets.UTF_8));
        session.remove("steps");
        Runner.load(session);
        // The role form is opened only to reach its tree control; the util works on that control
        // directly.
        tree = Runner.open("hrcs_modifyrole", OperationStatus.ADDNEW, null, Map.of("groupId", "0")).getControl("allfuncpermtree");
    }

    private AllFuncPermTreeUtil util() {
        // A new util is made on each call with the same tree, so results build on what the tree
        // already holds, and the listener set up by one instance serves later expand events.
        return new AllFuncPermTreeUtil(tree, "HR", null);
    }

    private void openTree(String... nodes) {
        util().initListener();
        util().initTree(true);
        for (String node : nodes) {
            // Nodes are expanded in the given order, so a child id must follow its parent.
            tree.fireNodeExpand(node);
        }
    }

    @Test
    void initTreeShowsTheHRCloudsWithAssignableEntities() {
        openTree();
        assertEquals("root#FIRST \"待分配\" [0PEIU203SX4Y#cloud \"人力云\" +[], HRTM00CLOUD#cloud \"人才管理云\" +[]]", tree.describe());
    }

    @Test
    void expandingACloudShowsTheAppsOfTheAdminGroupsScope() {
        openTree();
        tree.fireNodeExpand("0PEIU203SX4Y#cloud");
        tree.fireNodeExpand("HRTM00CLOUD#cloud");
        // haos is outside the admin group's apps; the extension app's entities come under its original app
        assertTrue(tree.describe().contains("0PEIU203SX4Y#cloud \"人力云\" [hrpi_app#app \"人员信息\" +[]]"));
        assertTrue(tree.describe().contains("[htm_app#app \"人才盘点(制造业)\" +[]]"));
        assertFalse(tree.describe().contains("haos"));
    }

    @Test
    void expandingAnAppShowsItsEntitiesInTheTreeConfigOrder() {
        openTree("0PEIU203SX4Y#cloud", "hrpi_app#app");
        assertTrue(tree.describe().contains("hrpi_app#app \"人员信息\" [ED08|hrpi_employee@hrpi_app#entity \"员工\" +[], "
                + "ED04|hrpi_person@hrpi_app#entity \"人员\" +[]]"));
        // Deleting config rows 801 and 802 and clearing every node lets the same path be built
        // again from scratch, now without a configured order.
        Store.delete("hrcs_entitytreecfg", List.of(801L, 802L));
        tree.deleteAllNodes();
        openTree("0PEIU203SX4Y#cloud", "hrpi_app#app");
        // without a configured order the names are compared
        assertTrue(tree.describe().contains("[ED04|hrpi_person@hrpi_app#entity \"人员\" +[], ED08|hrpi_employee@hrpi_app#entity \"员工\" +[]]"));
    }

    @Test
    void expandingAnEntityShowsItsAssignableItemsInTheirOrder() {
        openTree("0PEIU203SX4Y#cloud", "hrpi_app#app", "ED04|hrpi_person@hrpi_app#entity");
        // export is bound to view by a relation and delete is forbidden for the entity
        assertTrue(tree.describe().contains("[FP02|PI_EDIT@hrpi_app#permItem \"修改\", FP01|PI_VIEW@hrpi_app#permItem \"查看\"]"));
    }

    @Test
    void expandingAnEntityWithoutAnyRelationShowsItsItems() {
        // With relation 601 gone, export is no longer tied to view and appears as its own item
        // after edit and view.
        Store.delete("hrcs_permrelat", List.of(601L));
        openTree("0PEIU203SX4Y#cloud", "hrpi_app#app", "ED04|hrpi_person@hrpi_app#entity");
        assertTrue(tree.describe().contains("[FP02|PI_EDIT@hrpi_app#permItem \"修改\", FP01|PI_VIEW@hrpi_app#permItem \"查看\", "
                + "FP03|PI_EXPORT@hrpi_app#permItem \"引出\"]"));
    }

    @Test
    void searchRebuildsTheTreeWithTheMatchingEntities() {
        openTree();
        // A search rebuilds the whole tree with only matching entities, each under its app and
        // cloud, already expanded.
        util().searchAllFuncPermTreeByText("人", null);
        assertEquals("root#FIRST \"待分配\" [0PEIU203SX4Y#cloud \"人力云\" [hrpi_app#app \"人员信息\" [ED04|hrpi_person@hrpi_app#entity \"人员\" +[]]], "
                + "HRTM00CLOUD#cloud \"人才管理云\" [htm_app#app \"人才盘点\" [ED10|htm_review@htm_app#entity \"人才盘点计划\" +[]]]]", tree.describe());
        // A cloud list limits the search to those clouds, so the hrpi branch under the other cloud
        // drops out.
        util().searchAllFuncPermTreeByText("人", null, List.of("HRTM00CLOUD"));
        assertFalse(tree.describe().contains("hrpi"));
        // An app id limits the search to that app.
        util().searchAllFuncPermTreeByText("人", "hrpi_app");
        assertFalse(tree.describe().contains("htm"));
    }

    @Test
    void theAppConditionIsTheAdminGroupsAppsWithTheirExtensions() {
        // htm_app is passed as forbidden, so the condition keeps the admin group's hrpi app with
        // its extension hrpi_ext.
        String condition = AllFuncPermTreeUtil.getHRCondition(List.of("htm_app"));
        assertTrue(condition.contains("'hrpi_app'") && condition.contains("'hrpi_ext'") && !condition.contains("htm_app"));
        // no group keeps an app beyond the forbidden ones: all HR apps but the forbidden
        assertEquals(" burf_appid in ( 'haos_app' )", AllFuncPermTreeUtil.getHRCondition(List.of("hrpi_app", "htm_app")));
        Store.delete("perm_useradmingroup", List.of(1301L));
        // With admin-group row 1301 gone and nothing forbidden, the condition is 1=2, which no row
        // satisfies.
        assertEquals("1=2", AllFuncPermTreeUtil.getHRCondition(List.of()));
    }
}
