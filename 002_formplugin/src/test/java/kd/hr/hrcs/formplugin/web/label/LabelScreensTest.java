package kd.hr.hrcs.formplugin.web.label;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The disable dialog and the field-type assignment (examples/label-screens.json). */
class LabelScreensTest {

    @BeforeEach
    void load() throws Exception {
        Runner.load(JSON.parseObject(new String(Files.readAllBytes(Paths.get("../examples/label-screens.json")), StandardCharsets.UTF_8)));
    }

    private static String enable(long strategyId) {
        return Store.load("hrcs_lblstrategy", strategyId).getString("enable");
    }

    @Test
    void confirmingTheDialogDisablesTheObjectsStrategies() {
        FormView dialog = Runner.open("hrcs_labeldialogshow", OperationStatus.ADDNEW, null, Map.of("type", "labelobj", "ids", "[6001]"));
        Host.drainShown();
        dialog.invokeOperation("enter");
        assertTrue(Host.drainShown().contains("[hrcs_labeldialogshow] returns true"));
        assertEquals(List.of("0", "0", "0"), List.of(enable(1301L), enable(1302L), enable(1303L)));
    }

    @Test
    void closingTheDialogChangesNothing() {
        FormView dialog = Runner.open("hrcs_labeldialogshow", OperationStatus.ADDNEW, null, Map.of("type", "label", "ids", "[1101]"));
        Host.drainShown();
        dialog.invokeOperation("close");
        assertTrue(Host.drainShown().contains("[hrcs_labeldialogshow] returns false"));
        assertEquals("1", enable(1301L));
    }

    @Test
    void fieldsGetTheSelectedType() {
        FormView view = Runner.open("hrcs_lblfieldtypeassign", OperationStatus.ADDNEW, null,
                Map.of("label_object_id", "6001", "field_id_list", List.of(9001L, 9002L)));
        Host.drainShown();
        view.invokeOperation("save");
        assertTrue(Host.drainShown().contains("[hrcs_lblfieldtypeassign] tip: 未选中所属归类"));
        view.getControl("entryentity");
        ((kd.bos.form.control.EntryGrid) view.getControl("entryentity")).selectRows(new int[]{1}, 1);
        view.invokeOperation("save");
        assertEquals(8101L, Store.load("hrcs_lblobjectfield", 9001L).getLong("fieldtypeid.id"));
        assertEquals(1001L, Store.load("hrcs_lblobjectfield", 9002L).getLong("modifier.id"));
        assertEquals(0L, Store.load("hrcs_lblobjectfield", 9003L).getLong("fieldtypeid.id"));
    }

    @Test
    void withoutTypesTheSaveButtonIsHidden() {
        FormView view = Runner.open("hrcs_lblfieldtypeassign", OperationStatus.ADDNEW, null,
                Map.of("label_object_id", "6002", "field_id_list", List.of()));
        assertTrue(view.describe().contains("  hidden: bar_save"));
    }
}
