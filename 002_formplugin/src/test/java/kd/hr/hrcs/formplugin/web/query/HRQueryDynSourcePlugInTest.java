/*
 * Opens the query data-source designer on the session in examples/querysource.json and drives its
 * relation tab and save button. Relation conditions reach the form as JSON in its page cache,
 * keyed by the joined entity pair. Saving writes release info record 711 and entity design row Q1,
 * and the test reads both back. HRQueryDynSourceValidTest reuses open and condition.
 */
package kd.hr.hrcs.formplugin.web.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.db.DBRoute;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.common.util.HRDBUtil;
import org.junit.jupiter.api.Test;

/** The query entity's design and release info are those of examples/querysource.json. */
class HRQueryDynSourcePlugInTest {

    /**
     * Page-cache key that holds the relation conditions; HRQueryDynSourceValidTest also writes
     * this key by its literal text.
     */
    private static final String CACHE = "QueryDynSourcePlugInCache";

    static FormView open() throws IOException {
        JSONObject session = JSON.parseObject(new String(Files.readAllBytes(Paths.get("../examples/querysource.json")), StandardCharsets.UTF_8));
        session.remove("steps");
        Runner.load(session);
        // The query entity is given as the queryEntityNumber parameter of a new form.
        FormView view = Runner.open("hrcs_querydynsource", OperationStatus.ADDNEW, null, Map.of("queryEntityNumber", "hrpi_empquery"));
        Host.drainShown();
        return view;
    }

    /**
     * Replaces the cached conditions with two rows for the hrpi_employee to hrpi_person relation.
     * Row 1 is always employee person equal to person id; row 2 takes the given parent field,
     * operator, and value or child field.
     */
    static void condition(FormView view, String parent, String op, String child) {
        String rows = JSON.toJSONString(List.of(Map.of("id", "R1.0", "parentField", "hrpi_employee.person", "conditionField", "=", "childField", "hrpi_person.id"),
                Map.of("id", "R1.1", "parentField", parent, "conditionField", op, "childField", child)));
        view.getPageCache().put(CACHE, "{\"hrpi_employee:hrpi_person\": " + rows + "}");
    }

    @Test
    void theDesignerSavesTheReleaseInfoAndTheRelationConditions() throws IOException {
        FormView view = open();
        // A new design starts on the ALGO query plan.
        assertEquals("ALGO", view.getModel().getValue("radiogroupqueryplan"));
        ((kd.bos.form.container.Tab) view.getControl("tabap")).fireTabSelected("tabqueryrelation");
        ((EntryGrid) view.getControl("queryrelationenrtry")).fireRowClick(0);
        // After the tab is selected and the first relation row clicked, that row's child entity
        // property reads hrpi_person.id.
        assertEquals("hrpi_person.id", view.getModel().getValue("relachildentityprop", 0));

        // The row's parentField, conditionField and childField are saved into the design as left,
        // compareOp and right, here hrpi_employee.leavedate, ">" and "2024-01-05".
        condition(view, "hrpi_employee.leavedate", ">", "2024-01-05");
        view.getModel().setValue("radiogroupqueryplan", "KSQL");
        view.getModel().setValue("radiogroupquerytype", "SQLQUERY");
        view.itemClick("barsave");
        assertEquals("SQLQUERY", Store.load("hrcs_entityreleaseinfo", 711L).getString("ksqlquerytype"));
        // The design is read straight from the meta database by its id Q1.
        String design = HRDBUtil.query(DBRoute.meta, "select fdata from t_meta_entitydesign where fid = ?", new Object[] {"Q1"},
                rs -> rs.next() ? rs.getString(1) : null);
        assertTrue(design.contains("{\"left\":\"hrpi_employee.leavedate\",\"compareOp\":\">\",\"right\":\"2024-01-05\"}"), design);

        // Business apply type "2" makes the save set the data source to ES and show the ES
        // configuration confirmation form.
        view.getModel().setValue("bizapplytype", "2");
        view.itemClick("barsave");
        assertEquals("ES", Store.load("hrcs_entityreleaseinfo", 711L).getString("datasourcetype"));
        assertTrue(Host.drainShown().stream().anyMatch(line -> line.contains("shows form hrcs_esconfigconfirm")));
    }
}
