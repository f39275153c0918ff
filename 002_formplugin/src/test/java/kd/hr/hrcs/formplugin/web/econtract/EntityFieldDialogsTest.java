/*
 * Drives two field-selection dialogs through the test host: the entity-field tree picker and the
 * filter-condition dialog for an entry node. Each test opens a form with custom parameters, works
 * its controls, then reads the host's shown-message log through Host.drainShown to check tips and
 * returned data. The log builds up across calls, so a test drains it just before the step it
 * checks. Runner.load starts every test from an empty row set.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EntityFieldDialogsTest {

    /**
     * JSON for a two-level tree, with the entity node hrpi_person as root and one field child
     * hrpi_person.name, passed to the picker as its treenodes parameter.
     */
    private static final String TREE = "{\"id\": \"hrpi_person\", \"parentid\": \"\", \"text\": \"人员\", \"children\": "
            + "[{\"id\": \"hrpi_person.name\", \"parentid\": \"hrpi_person\", \"text\": \"姓名\"}]}";

    @BeforeEach
    void load() {
        // An empty rows object leaves the store without records, so neither dialog reads saved
        // data.
        Runner.load(JSON.parseObject("{\"rows\": {}}"));
    }

    @Test
    void thePickerReturnsAFieldButNotAnEntity() {
        FormView view = Runner.open("hrcs_entityfieldtree", OperationStatus.ADDNEW, null, Map.of("rowindex", 1, "treenodes", TREE));
        TreeView tree = view.getControl("tv_fields");
        tree.fireNodeClick("hrpi_person");
        // Clears what opening and clicking the root logged, so the next assertion sees only the
        // output of the OK click.
        Host.drainShown();
        view.click("btnok", -1);
        // With the entity root selected, OK shows the choose-a-field tip and returns nothing.
        assertTrue(Host.drainShown().contains("[hrcs_entityfieldtree] tip: 请选择字段"));
        tree.fireNodeClick("hrpi_person.name");
        view.click("btnok", -1);
        List<String> shown = Host.drainShown();
        // Once the leaf field is clicked, OK returns its node id and display text as currNodeId
        // and currNodeName.
        assertTrue(shown.contains("[hrcs_entityfieldtree] returns {currNodeId=hrpi_person.name, currNodeName=姓名}"), shown::toString);
    }

    @Test
    void theFilterDialogOffersTheEntryFieldsAndReturnsTheConditionUnderTheNodeKey() {
        // isEntry 1 with entryNumber hrpi_person.entryentity marks the node as an entry, and key
        // n1 is the key under which filtercondition already holds a filter on org.
        Map<String, Object> params = Map.of("nodeInfo", Map.of("isEntry", "1", "entryNumber", "hrpi_person.entryentity", "key", "n1"),
                "fieldKeyList", List.of("entryentity.startdate", "entryentity.org"), "wordfield", "${x}",
                "filtercondition", "{\"n1\": {\"filterRow\": [{\"fieldName\": \"org\", \"compareType\": \"=\", \"value\": [{\"value\": \"1\"}]}]}}");
        FormView view = Runner.open("hrcs_entityfieldfiltercond", OperationStatus.ADDNEW, null, params);
        FilterGrid grid = view.getControl("filtergridap");
        // The grid's entity is the part of entryNumber before the dot, and each field key loses
        // its entry prefix, so entryentity.startdate becomes startdate.
        assertEquals("hrpi_person", grid.getEntityNumber());
        assertEquals(List.of("startdate", "org"), grid.getFilterFieldKeys());
        assertEquals("org", grid.getFilterGridState().getFilterCondition().getFilterRow().get(0).getFieldName());
        grid.SetValue(JSON.parseObject("{\"filterRow\": [{\"fieldName\": \"startdate\", \"compareType\": \">\", \"value\": [{\"value\": \"2024-01-01\"}]}]}",
                FilterCondition.class));
        Host.drainShown();
        // Confirm stores the condition just set under n1, so the returned JSON starts with the
        // startdate row rather than the earlier org row.
        view.invokeOperation("confirm");
        String returned = Host.drainShown().get(0);
        assertTrue(returned.startsWith("[hrcs_entityfieldfiltercond] returns {filtercondition={\"n1\":{\"filterRow\":[{\"fieldName\":\"startdate\""), returned);
    }
}
