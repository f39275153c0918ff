/*
 * Drives the permission charge tree form on the permcharge.json session. Tree node ids join a
 * prefix of 1, 2 or 3, for cloud, app or entity, with a key through _split_. Clicking an app node
 * fills the bizentities entry from hrcs_entitytreecfg rows. The top and bottom buttons reorder
 * those rows, save writes the order back as index values, and refresh syncs the rows with the
 * app's allowed entities. Save and refresh both need an app node to be selected.
 */
package kd.hr.hrcs.formplugin.web.perm.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The permission charge tree (examples/permcharge.json): cloud and app tree, entity order per app, save, refresh and exit. */
class PermChargeTreeListTest {

    private FormView view;
    private TreeView tree;

    @BeforeEach
    void open() throws IOException {
        PermDimensionSession.load("permcharge.json");
        view = Runner.open("hrcs_permchargetree", OperationStatus.ADDNEW, null, null);
        tree = view.getControl("treeview");
        Host.drainShown();
    }

    /**
     * Reads the bizentities rows as entity numbers, in display order.
     */
    private List<String> entities() {
        return view.getModel().getEntryEntity("bizentities").stream().map(row -> row.getString("bizentity.number")).collect(Collectors.toList());
    }

    /**
     * Selects one row and focuses it, then clicks the toolbar item that moves it.
     */
    private void moveRow(int row, String item) {
        ((EntryGrid) view.getControl("bizentities")).selectRows(new int[] {row}, row);
        view.itemClick(item);
    }

    @Test
    void cloudsOpenToTheirAppsAndSearchShowsMatchingEntities() {
        // An app node is not in the tree until its cloud node is expanded.
        assertNull(tree.find("2_split_hrpi"));
        tree.fireNodeExpand("1_split_HRCLOUD");
        assertNotNull(tree.find("2_split_hrpi"));
        ((Search) view.getControl("searchap")).fireSearch("员工");
        assertNotNull(tree.find("3_split_hrpi_employee"));
        assertNull(tree.find("2_split_hrom"));
        ((Search) view.getControl("searchap")).fireSearch("");
        assertNull(tree.find("2_split_hrpi"));
        assertNotNull(tree.find("1_split_HRCLOUD"));
    }

    @Test
    void anAppNodeListsItsKnownEntitiesOnceInIndexOrder() {
        tree.fireNodeClick("2_split_hrpi");
        // Each entity of hrpi appears once, sorted by its stored index.
        assertEquals(List.of("hrpi_employee", "hrcs_rptdyn", "hrpi_depemp"), entities());
        tree.fireNodeClick("1_split_HRCLOUD");
        // A cloud node has no entity list, so the entry is emptied.
        assertEquals(List.of(), entities());
    }

    @Test
    void topAndBottomReorderAndSaveWritesTheOrder() {
        tree.fireNodeClick("2_split_hrpi");
        // Starting from employee, rptdyn, depemp, moving row 2 to the top gives depemp, employee,
        // rptdyn; moving row 1 to the bottom then gives depemp, rptdyn, employee.
        moveRow(2, "btnsettop");
        moveRow(1, "btnsetbottom");
        assertEquals(List.of("hrpi_depemp", "hrcs_rptdyn", "hrpi_employee"), entities());
        view.itemClick("save");
        assertEquals(1, Store.load("hrcs_entitytreecfg", 13L).getInt("index"));
        assertEquals(3, Store.load("hrcs_entitytreecfg", 11L).getInt("index"));
        assertEquals(4, Store.load("hrcs_entitytreecfg", 14L).getInt("index"));
        // After a save, exit closes without asking.
        view.itemClick("exit");
        assertTrue(Host.drainShown().stream().anyMatch(s -> s.contains("closed")));
    }

    @Test
    void exitAsksWhenTheOrderChanged() {
        tree.fireNodeClick("2_split_hrpi");
        moveRow(1, "btnsettop");
        // The unsaved move makes exit ask, and Yes closes the form anyway.
        view.itemClick("exit");
        assertTrue(Host.drainShown().stream().anyMatch(s -> s.contains("当前修改未保存")));
        view.answer(MessageBoxResult.Yes);
        assertTrue(Host.drainShown().stream().anyMatch(s -> s.contains("closed")));
    }

    @Test
    void refreshSyncsTheAppsConfigWithItsAllowedEntities() {
        tree.fireNodeClick("2_split_hrpi");
        // Refresh drops hrcs_rptdyn and adds hrpi_person, matching the app's allowed entities.
        view.itemClick("refresh");
        assertEquals(List.of("hrpi_employee", "hrpi_depemp", "hrpi_person"), entities());
        // Config 12 is deleted with the dropped entity, while config 21, which belongs to another
        // app and has the same entity, stays.
        assertNull(Store.load("hrcs_entitytreecfg", 12L));
        assertNotNull(Store.load("hrcs_entitytreecfg", 21L), "another app's row of the same entity stays");
        long added = view.getModel().getEntryRowEntity("bizentities", 2).getLong("id");
        // The added row is placed after the app's highest stored index and is stored with index 5.
        assertEquals(5, Store.load("hrcs_entitytreecfg", added).getInt("index"), "after the app's highest index");
        tree.fireNodeClick("2_split_hrom");
        view.itemClick("refresh");
        // The refresh of hrom yields hrom_onboard and hrpi_employee, so the same entity can be
        // configured under more than one app.
        assertEquals(List.of("hrom_onboard", "hrpi_employee"), entities());
    }

    @Test
    void saveAndRefreshNeedAnAppNode() {
        tree.fireNodeClick("1_split_HRCLOUD");
        view.itemClick("save");
        view.itemClick("refresh");
        // On a cloud node, both save and refresh are refused with the same app-node prompt, which
        // gives a count of 2.
        assertEquals(2, Host.drainShown().stream().filter(s -> s.contains("请选择应用节点")).count());
    }
}
