/*
 * Tests hrcs_edentityrelation, which opens on a relation JSON naming a left and a right entity and
 * their conditions. It shows each condition as a relationconditions row and returns the edited
 * relation on ok. Clicking a left or right cell opens the hrcs_selectentityfields picker. The pick
 * helper clicks the cell, fires a tree node on the topmost view and confirms with ok. Each test
 * reloads hismodel-forms.json and opens a new view from RELATION, whose one condition joins boid
 * to boid.
 */
package kd.hr.hrcs.formplugin.web.hismodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;
import kd.hr.hrcs.formplugin.web.perm.dimension.PermDimensionSession;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The relation conditions of two history-model entities and their field picker (examples/hismodel-forms.json). */
class EDEntityRelationConfigPluginTest {

    private static final String RELATION = "{\"leftEntityNum\":\"hrpi_pereduexp\",\"leftEntityName\":\"教育经历\","
        + "\"rightEntityNum\":\"haos_adminorghr\",\"rightEntityName\":\"行政组织\",\"conditionList\":[{\"conditionId\":\"1\","
        + "\"leftProp\":\"boid\",\"rightProp\":\"boid\",\"compareType\":\"=\"}]}";

    private FormView view;

    @BeforeEach
    void open() throws IOException {
        PermDimensionSession.load("hismodel-forms.json");
        view = Runner.open("hrcs_edentityrelation", OperationStatus.ADDNEW, null, Map.of("relation", RELATION));
        Host.drainShown();
    }

    /**
     * The picker is whatever Host.top() returns after the click, so the click must open one. The
     * picker is returned so a caller can close it when ok is refused.
     */
    private FormView pick(String side, int row, String field) {
        view.click(side, row);
        FormView picker = Host.top();
        ((TreeView) picker.getControl("treeviewap")).fireNodeClick(field);
        picker.invokeOperation("ok");
        return picker;
    }

    @Test
    void fieldsArePickedOfTheSameTypeAndTheRelationReturned() {
        DynamicObject first = view.getModel().getEntryRowEntity("relationconditions", 0);
        // Row 0 is built from the stored condition: left caption boid, right key boid, and the
        // right field's type java.lang.Long.
        assertEquals("boid boid java.lang.Long", first.getString("left") + " " + first.getString("rightprop") + " "
            + first.getString("rightfieldtype"));
        view.invokeOperation("newentry");
        pick("left", 1, "bsed");
        DynamicObject second = view.getModel().getEntryRowEntity("relationconditions", 1);
        // Picking bsed on the left of the new row fills its caption, its key and the type
        // java.util.Date.
        assertEquals("生效日期 bsed java.util.Date", second.getString("left") + " " + second.getString("leftprop") + " "
            + second.getString("leftfieldtype"));
        // number is not of bsed's Date type, so the picker refuses it with the same-type tip and
        // stays open; the test closes it.
        FormView picker = pick("right", 1, "number");
        assertTrue(Host.drainShown().contains("[hrcs_selectentityfields] tip: 仅支持同类型字段关联，请更改。"));
        picker.close();
        // Row 1 still lacks a right field, so ok is refused with the tip to configure conditions.
        view.invokeOperation("ok");
        assertTrue(Host.drainShown().contains("[hrcs_edentityrelation] tip: 请配置关联条件。"));
        view.invokeOperation("deleteentry");
        // After row 1 is removed through the model, ok returns JSON identical to the input
        // relation.
        view.getModel().deleteEntryRows("relationconditions", new int[] {1});
        view.invokeOperation("ok");
        List<String> shown = Host.drainShown();
        assertTrue(shown.contains("[hrcs_edentityrelation] returns {\"leftEntityNum\":\"hrpi_pereduexp\",\"leftEntityName\":\"教育经历\","
            + "\"rightEntityNum\":\"haos_adminorghr\",\"rightEntityName\":\"行政组织\",\"conditionList\":[{\"conditionId\":\"1\","
            + "\"leftProp\":\"boid\",\"rightProp\":\"boid\",\"compareType\":\"=\"}]}"), shown.toString());
    }

    @Test
    void aConditionOnARemovedFieldIsSkipped() {
        // The replacement inserts a condition on field gone ahead of the boid one. That condition
        // yields no row, so row 0 holds boid.
        FormView stale = Runner.open("hrcs_edentityrelation", OperationStatus.ADDNEW, null, Map.of("relation",
            RELATION.replace("[{", "[{\"leftProp\":\"gone\",\"rightProp\":\"boid\"},{")));
        assertEquals("boid", stale.getModel().getValue("leftprop", 0));
    }

    @Test
    void theEntityNodeIsNoField() {
        view.invokeOperation("newentry");
        // The root node carries the entity number rather than a field, and the picker refuses it
        // with a tip to choose a field.
        pick("left", 1, "hrpi_pereduexp");
        assertTrue(Host.drainShown().contains("[hrcs_selectentityfields] tip: 请选择字段。"));
    }

    @Test
    void withoutEntitiesNoFieldCanBePicked() {
        // An empty relation names no entities, so clicking a field cell shows a tip to choose
        // entities first.
        FormView empty = Runner.open("hrcs_edentityrelation", OperationStatus.ADDNEW, null, Map.of("relation", "{}"));
        empty.click("left", 0);
        assertTrue(Host.drainShown().contains("[hrcs_edentityrelation] tip: 请先选择实体。"));
    }
}
