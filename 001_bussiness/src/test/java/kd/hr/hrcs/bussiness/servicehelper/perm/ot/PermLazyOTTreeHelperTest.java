/*
 * Checks the lazily loaded org tree for admin groups: which orgs a user's groups grant, with or
 * without sub-orgs, how each expanded level keeps only permitted orgs and the path to them, and
 * how a name search keeps hits with their ancestors. Each test reloads the org structure fixture,
 * and RequestContext switches the current user between the default one, 1002 and 1003.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.ot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Runner;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hrcs.common.model.OrgTeamTreeBean;
import kd.hr.hrcs.common.model.PermTreeNode;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PermLazyOTTreeHelperTest {

    @BeforeEach
    void load() throws IOException {
        // The fixture path is resolved from the working directory, one level up.
        Runner.load(JSON.parseObject(Files.readString(Path.of("../examples/orgstruct.json"))));
    }

    /**
     * Renders each bean as id and name, plus a perm marker when it carries permission and a leaf
     * marker when it has no children.
     */
    private static List<String> describe(List<OrgTeamTreeBean> beans) {
        return beans.stream().map(b -> b.getId() + " " + b.getName() + (b.isHasPerm() ? " perm" : "") + (b.isLeaf() ? " leaf" : ""))
                .collect(Collectors.toList());
    }

    @Test
    void adminGroupOrgsOrAllByGroupLevel() {
        // For the default user, group 1010 grants the sub-tree whose long structure number is
        // G!HN; user 1002 holds all orgs and user 1003 none.
        AuthorizedOrgResultWithSub result = PermLazyOTTreeHelper.getHasPermAdminOrgWithSub(List.of(1010L), -1L, false);
        assertFalse(result.isHasAllOrgPerm());
        assertEquals("G!HN", result.getHasPermOrgsWithSub().get(0).getLongStructNumber());
        assertTrue(result.getHasPermOrgsWithSub().get(0).isContainsSub());
        RequestContext.get().setCurrUserId(1002L);
        assertTrue(PermLazyOTTreeHelper.getHasPermAdminOrgWithSub(List.of(1010L), -1L, false).isHasAllOrgPerm());
        RequestContext.get().setCurrUserId(1003L);
        assertTrue(PermLazyOTTreeHelper.getHasPermAdminOrgWithSub(List.of(1010L), -1L, false).getHasPermOrgsWithSub().isEmpty());
    }

    @Test
    void lazyLevelsKeepThePathToPermittedOrgs() {
        // Parent 0 yields only the root, which lies on the path but carries no permission; below
        // it only 101 shows, and 101 expands to the disabled leaf 102.
        assertEquals(List.of("100 集团"), describe(PermLazyOTTreeHelper.getHasAdminPermOrgList(0L, List.of(1010L), -1L, false, false)));
        assertEquals(List.of("101 华南公司（集团） perm"), describe(PermLazyOTTreeHelper.getHasAdminPermOrgList(100L, List.of(1010L), -1L, false, true)));
        assertEquals(List.of("102 深圳分部（已禁用） perm leaf"), describe(PermLazyOTTreeHelper.getHasAdminPermOrgList(101L, List.of(1010L), -1L, false, false)));
        // With group 2010 added and 1010 passed as the third argument, team 201 is listed before
        // 102, and the overload taking an extra empty set returns the same.
        assertEquals(List.of("201 项目组A perm", "102 深圳分部（已禁用） perm leaf"),
                describe(PermLazyOTTreeHelper.getHasAdminPermOrgList(101L, List.of(2010L, 1010L), 1010L, false, false)));
        assertEquals(List.of("201 项目组A perm", "102 深圳分部（已禁用） perm leaf"),
                describe(PermLazyOTTreeHelper.getHasAdminPermOrgList(101L, List.of(2010L, 1010L), 1010L, Set.of(), false, true, false)));
        RequestContext.get().setCurrUserId(1002L);
        assertEquals(List.of("101 华南公司 perm", "103 研发部 perm leaf"),
                describe(PermLazyOTTreeHelper.getHasAdminPermOrgList(100L, List.of(1010L), -1L, false, false)));
    }

    @Test
    void searchKeepsPermittedHitsWithTheirAncestors() {
        PermTreeNode root = PermLazyOTSearchTreeHelper.buildSearchedOrgTreeNode("华南", List.of(1010L), Map.of("1010", ""), false, true);
        assertEquals("集团", root.getText());
        TreeNode hit = root.getChildren().get(0);
        assertEquals("101", hit.getId());
        assertEquals("华南公司（集团）", hit.getText());
        assertFalse(hit.isDisabled());
        // A search whose hits all lie outside the permitted orgs returns null instead of a root.
        PermTreeNode none = PermLazyOTSearchTreeHelper.buildSearchedOrgTreeNode("研发", List.of(1010L), Map.of("1010", ""), false, false);
        assertEquals(null, none);
    }
}
