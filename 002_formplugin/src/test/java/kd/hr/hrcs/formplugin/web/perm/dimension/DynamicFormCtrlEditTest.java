/*
 * Opens the dynamic form control bill 901 in edit mode on the permdimension session before each
 * test, and drives its editor plug-in through the view. The tests cover the entitytype F7 offer
 * list and the app field that follows it, the refusals of the deleteentry operation, and a save
 * that stores a changed property key only after a Yes answer.
 */
package kd.hr.hrcs.formplugin.web.perm.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The dynamic form control editor: entity F7, app follows entity, entry deletes and the referenced-field save confirm. */
class DynamicFormCtrlEditTest {

    private FormView view;

    @BeforeEach
    void load() throws IOException {
        PermDimensionSession.load();
        // The tests rely on bill 901 having at least three entry rows, with row 0 preset and row 1
        // holding propkey dept.
        view = Runner.open("hrcs_dynaformctrl", OperationStatus.EDIT, 901L, null);
    }

    @Test
    void entityF7OffersControlledDynamicFormsAndTheAppFollows() {
        // Earlier shown lines are drained so that the check below sees only what the F7 selection
        // produced.
        Host.drainShown();
        view.selectF7("entitytype", -1, List.of("hrcs_rptdyn"));
        assertTrue(Host.drainShown().stream().anyMatch(s -> s.contains("offers [hrcs_rptdyn(hrcs_rptdyn)]")));
        // Clearing the entity must also clear app, because app is filled from the chosen entity.
        view.getModel().setValue("entitytype", null);
        assertEquals(null, view.getModel().getValue("app"));
    }

    @Test
    void deleteEntryRefusesPresetAndReferencedRows() {
        EntryGrid grid = view.getControl("entryentity");
        // Row 0 is preset, so deleting it is refused with the preset-data message.
        grid.selectRows(new int[]{0}, 0);
        view.invokeOperation("deleteentry");
        assertTrue(Host.drainShown().stream().anyMatch(s -> s.contains("预置数据无法删除")));
        // Rows 1 and 2 are selected with row 1 focused; the refusal names dept, the property key
        // that is referenced elsewhere.
        grid.selectRows(new int[]{1, 2}, 1);
        view.invokeOperation("deleteentry");
        assertTrue(Host.drainShown().stream().anyMatch(s -> s.contains("dept存在引用不允许删除")));
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void changingAReferencedFieldSavesAfterYes() {
        // Row 1 holds the referenced key dept, and changing it to deptid makes save ask for
        // confirmation before it writes.
        view.getModel().setValue("propkey", "deptid", 1);
        view.invokeOperation("save");
        // Before the answer, the stored row still holds dept, which shows that save waits for Yes.
        assertEquals("dept", Store.load("hrcs_dynaformctrl", 901L).getDynamicObjectCollection("entryentity").get(1).getString("propkey"));
        view.answer(MessageBoxResult.Yes);
        assertEquals("deptid", Store.load("hrcs_dynaformctrl", 901L).getDynamicObjectCollection("entryentity").get(1).getString("propkey"));
    }
}
