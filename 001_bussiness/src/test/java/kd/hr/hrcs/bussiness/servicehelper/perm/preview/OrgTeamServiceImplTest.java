/*
 * Tests the org-team tree service taken from TreeNodeServiceFactory under the orgTeam key, on org
 * structure rows read from examples/orgstruct.json before each test. It checks the
 * admin-permission child nodes of one org and the ancestor chains of chosen nodes as pairs of id
 * and long number.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.preview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Runner;
import kd.bos.orm.query.QFilter;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OrgTeamServiceImplTest {

    @BeforeEach
    void load() throws IOException {
        // The path is relative to the working directory, so the tests must run from inside the
        // module folder.
        Runner.load(JSON.parseObject(Files.readString(Path.of("../examples/orgstruct.json"))));
    }

    @Test
    void orgTeamTreeNodesAndParentsThroughTheFactory() {
        TreeNodeService service = TreeNodeServiceFactory.getTreeNodeService("orgTeam");
        // Children of 101 are listed over projects 2010 and 1010 with 1010 as the relied-on
        // project; child 201 comes from 2010.
        List<TreeNodeBean> nodes = service.getHasAdminPermTreeNodeList(null, 101L, List.of(2010L, 1010L), 1010L, Set.of(), false,
                (QFilter) null, false);
        assertEquals(List.of(201L, 102L), nodes.stream().map(TreeNodeBean::getId).collect(Collectors.toList()));
        assertEquals(2010L, nodes.get(0).getCurrentStructProject());
        assertEquals(1010L, nodes.get(0).getCurrentStructProjectRelyOn());
        assertTrue(nodes.get(1).isLeaf() && nodes.get(1).isHasPerm());

        // Each chain runs from the root down to the node itself, long numbers joined by !.
        Map<Long, List<Pair<Long, String>>> parents = service.getNodeAllParents(null, List.of(202L), List.of(2010L), 1010L, false);
        assertEquals(List.of(Pair.of(100L, "G"), Pair.of(101L, "G!HN"), Pair.of(201L, "G!HN!PA"), Pair.of(202L, "G!HN!PA!PA1")),
                parents.get(202L));
        // Nodes on different branches each get only their own ancestors.
        parents = service.getNodeAllParents(null, List.of(202L, 103L), List.of(2010L), 1010L, false);
        assertEquals(List.of(Pair.of(100L, "G"), Pair.of(103L, "G!RD")), parents.get(103L));
    }
}
