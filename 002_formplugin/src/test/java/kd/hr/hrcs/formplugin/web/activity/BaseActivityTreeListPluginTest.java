/*
 * Opens the activity list with its cloud and app tree and checks that clicking a node narrows the
 * rows to the activities of that app or cloud. The cloud node is expanded first so that its app
 * children appear in describe and can be clicked.
 */
package kd.hr.hrcs.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.control.TreeView;
import kd.bos.host.Runner;
import kd.bos.mvc.list.ListView;
import kd.hr.hrcs.formplugin.web.perm.dimension.PermDimensionSession;
import org.junit.jupiter.api.Test;

/** The activity list's cloud and app tree (examples/activity.json). */
class BaseActivityTreeListPluginTest {

    @Test
    void treeNodesFilterTheActivitiesByApp() throws IOException {
        PermDimensionSession.load("activity.json");
        ListView list = Runner.openList("hrcs_activity", null);
        TreeView tree = list.getControl("treeview");
        // Expanding the cloud node loads its three app nodes.
        tree.fireNodeExpand("1_split_HRCLOUD");
        // describe prints each node as its id and quoted text, with children in brackets, followed
        // by the focused node; 1010 is the root here.
        assertEquals("1010 \"全部\" [1_split_HRCLOUD \"HR云\" [2_split_hrom \"入职管理\", 2_split_hrpi \"人员信息\", "
            + "2_split_hrpiext \"人员信息扩展\"]]; focus 1010", tree.describe());
        tree.fireNodeClick("2_split_hrpi");
        assertEquals(List.of("ACT-CHECK", "ACT-EXT"), numbers(list));
        tree.fireNodeClick("2_split_hrom");
        assertEquals(List.of("ACT-AUDIT"), numbers(list));
        // The cloud node covers all three activities of its apps.
        tree.fireNodeClick("1_split_HRCLOUD");
        assertEquals(3, numbers(list).size());
    }

    /**
     * Reads the number column of the rows the list currently shows.
     */
    private static List<String> numbers(ListView list) {
        return list.getRows().stream().map(row -> row.getString("number")).collect(Collectors.toList());
    }
}
