/*
 * Checks the three-level tree of the data-rule list (cloud, app, business object) and how it
 * filters the rules and feeds the new action. Clicking a node limits the rows to the rules of its
 * entities. tblnew opens a new rule form filled in with the selected entity and app, and it is
 * cancelled unless an entity node is selected. A search rebuilds the tree with only the matching
 * entities, and an empty search returns to the collapsed tree.
 */
package kd.hr.hrcs.formplugin.web.datarule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.mvc.list.ListView;
import kd.hr.hrcs.formplugin.web.perm.dimension.PermDimensionSession;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The business-object tree of the data-rule list (examples/datarule.json). */
class HREntityTreeListPluginTest {

    /**
     * Reopened before each test, together with its treeview, which every test clicks through.
     */
    private ListView list;
    private TreeView tree;

    @BeforeEach
    void open() throws IOException {
        PermDimensionSession.load("datarule.json");
        list = Runner.openList("hrcs_bizdatarule", null);
        tree = list.getControl("treeview");
        // Drains the opening messages so that later checks see only their own.
        Host.drainShown();
    }

    private List<String> entities() {
        return list.getRows().stream().map(row -> row.getString("entitynum")).collect(Collectors.toList());
    }

    @Test
    void cloudsAppsAndEntitiesOpenAndFilterTheRules() {
        tree.fireNodeExpand("1_split_HRCLOUD");
        tree.fireNodeExpand("2_split_hrpi");
        // +[] marks a node whose children are not loaded yet. hrom stays unexpanded, while hrpi
        // shows its two entities.
        assertEquals("1010 \"全部\" [1_split_HRCLOUD \"HR云\" [2_split_hrom \"入职管理\" +[], 2_split_hrpi \"人员信息\" "
            + "[3_split_hrpi_employee \"员工\", 3_split_hrpi_person \"自然人\"]]]; focus 1010", tree.describe());
        tree.fireNodeClick("2_split_hrpi");
        assertEquals(List.of("hrpi_employee", "hrpi_person"), entities());
        tree.fireNodeClick("3_split_hrpi_person");
        assertEquals(List.of("hrpi_person"), entities());
        list.itemClick("tblnew");
        // The custom parameters pass the selected entity and its app on to the new rule form.
        assertTrue(Host.drainShown().contains("[hrcs_bizdatarule] shows form hrcs_bizdatarule (MainNewTabPage, ADDNEW) "
            + "{fsp_custom_param_entitynum=hrpi_person, fsp_custom_param_appId=hrpi}"));
        // Closes the new form before the tree is used again.
        Host.top().close();
        // The root shows all three rules.
        tree.fireNodeClick("1010");
        assertEquals(3, entities().size());
    }

    @Test
    void aNewRuleNeedsAnEntityNode() {
        tree.fireNodeClick("1_split_HRCLOUD");
        list.itemClick("tblnew");
        // The cloud node is not an entity node, so a tip is shown and the item is cancelled; only
        // the first two messages are compared.
        assertEquals(List.of("[hrcs_bizdatarule] tip: 请选择业务对象", "[hrcs_bizdatarule] item tblnew cancelled"), Host.drainShown().subList(0, 2));
    }

    @Test
    void searchShowsTheMatchingEntitiesAndAnEmptySearchRebuildsTheTree() {
        ((Search) list.getControl("searchap")).fireSearch("员工");
        // Only 员工 and the app and cloud above it are kept, already expanded.
        assertEquals("1010 \"全部\" [1_split_HRCLOUD \"HR云\" [2_split_hrpi \"人员信息\" [3_split_hrpi_employee \"员工\"]]]", tree.describe());
        tree.fireNodeClick("2_split_hrpi");
        // Clicking a node in the filtered tree moves the focus without rebuilding the tree.
        assertEquals("1010 \"全部\" [1_split_HRCLOUD \"HR云\" [2_split_hrpi \"人员信息\" [3_split_hrpi_employee \"员工\"]]]; focus 2_split_hrpi",
            tree.describe());
        ((Search) list.getControl("searchap")).fireSearch("");
        // An empty search returns to the initial tree, with the cloud collapsed and the focus back
        // on the root.
        assertEquals("1010 \"全部\" [1_split_HRCLOUD \"HR云\" +[]]; focus 1010", tree.describe());
    }
}
