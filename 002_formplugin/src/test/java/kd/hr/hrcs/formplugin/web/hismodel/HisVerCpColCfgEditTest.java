/*
 * Tests hrcs_vercpcolcfg, where choosing an entity fills entryentity with its candidate
 * version-compare columns and preselects the defaults. Saving keeps only the selected grid rows,
 * and the list shows the saved columns as captions in its cpcol column. Each test reloads
 * hismodel-forms.json, and configs are also created directly through Store with newConfig. The
 * tests cover defaults for a model without time-line columns, the entity picker leaving out
 * configured entities, and the list leaving out configs whose entity record was deleted.
 */
package kd.hr.hrcs.formplugin.web.hismodel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.formplugin.web.perm.dimension.PermDimensionSession;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The version-compare columns of a history-model entity and their list (examples/hismodel-forms.json). */
class HisVerCpColCfgEditTest {

    @BeforeEach
    void load() throws IOException {
        PermDimensionSession.load("hismodel-forms.json");
    }

    /**
     * Opens a new config and picks the entity through the entitytype F7, which fills the column
     * rows.
     */
    private static FormView pickEntity(String entity) {
        FormView view = Runner.open("hrcs_vercpcolcfg", OperationStatus.ADDNEW, null, null);
        view.selectF7("entitytype", -1, List.of(entity));
        return view;
    }

    private static List<String> column(FormView view, String field) {
        return view.getModel().getEntryEntity("entryentity").stream().map(row -> row.getString(field)).collect(Collectors.toList());
    }

    @Test
    void theSelectedColumnsAreSavedAndListed() {
        FormView view = pickEntity("hrpi_pereduexp");
        // hrpi_pereduexp offers six columns in this order, and all six start selected.
        assertEquals(List.of("hisversion", "bsed", "bsled", "datastatus", "changedescription", "modifytime"), column(view, "colflag"));
        EntryGrid grid = view.getControl("entryentity");
        assertEquals(6, grid.getSelectRows().length);
        // Rows 0, 3 and 5 are hisversion, datastatus and modifytime. The stored row order is not
        // asserted, so the test sorts the keys.
        grid.selectRows(new int[] {0, 3, 5}, 0);
        grid.fireRowClick(0);
        view.invokeOperation("save");
        DynamicObject saved = Store.query("hrcs_vercpcolcfg", new QFilter[0]).get(0);
        assertEquals(List.of("datastatus", "hisversion", "modifytime"), saved.getDynamicObjectCollection("entryentity").stream()
            .map(row -> row.getString("colflag")).sorted().collect(Collectors.toList()));
        ListView list = Runner.openList("hrcs_vercpcolcfg", null);
        // cpcol joins the captions of the saved columns with "; ".
        assertEquals("数据状态; 版本号; 修改时间", list.getRows().get(0).getString("cpcol"));
    }

    @Test
    void noColumnIsSavedWhenAllAreDeselected() {
        FormView view = pickEntity("hrpi_pereduexp");
        ((EntryGrid) view.getControl("entryentity")).selectRows(new int[0], 0);
        view.invokeOperation("save");
        assertEquals(0, Store.query("hrcs_vercpcolcfg", new QFilter[0]).get(0).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void timeLineColumnsAreDefaultsOnlyForTimeLineModelsAndConfiguredEntitiesAreNotOffered() {
        FormView view = pickEntity("haos_adminorghr");
        // haos_adminorghr offers only bsed and datastatus.
        assertEquals(List.of("bsed", "datastatus"), column(view, "colflag"));
        // the time-line column of a model that is not time-line is offered but not selected
        assertArrayEquals(new int[] {1}, ((EntryGrid) view.getControl("entryentity")).getSelectRows());
        view.close();
        // Once a config for hrpi_pereduexp is stored, the next entity picker filters on dentityid
        // E1 and offers haos_adminorghr alone.
        Store.save(new DynamicObject[] {newConfig("hrpi_pereduexp")});
        Host.drainShown();
        FormView second = Runner.open("hrcs_vercpcolcfg", OperationStatus.ADDNEW, null, null);
        second.selectF7("entitytype", -1, null);
        assertTrue(Host.drainShown().contains("[hrcs_vercpcolcfg] selection list hbp_entityobject [dentityid in ('E1')] offers "
            + "[haos_adminorghr(haos_adminorghr)]"));
    }

    @Test
    void configsWhoseEntityIsGoneAreLeftOutOfTheList() {
        DynamicObject config = newConfig("hrpi_pereduexp");
        DynamicObject orphan = newConfig("hrpi_rpt");
        Store.save(new DynamicObject[] {config, orphan});
        // With the entity record of hrpi_rpt deleted, only the pk of config remains in the list.
        Store.delete("hbp_entityobject", List.of("hrpi_rpt"));
        ListView list = Runner.openList("hrcs_vercpcolcfg", null);
        assertEquals(List.of(config.getPkValue()), list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    /**
     * Builds an unsaved record of the form's own entity type that holds just the entity number;
     * callers store it with Store.save.
     */
    private static DynamicObject newConfig(String entity) {
        DynamicObject config = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType("hrcs_vercpcolcfg"));
        config.set("entitytype", entity);
        return config;
    }
}
