/*
 * Tests the query entity detail form for hrpi_empquery over search-detail.json. It checks the
 * design loaded into the fields and the relation grid, and the saving of the chosen data source
 * and query type to release info 711. It also checks that ES is refused during a full sync or
 * without a deployment. open loads the session and opens the form, and saveAs picks a scheme,
 * saves and confirms with Yes.
 */
package kd.hr.hrcs.formplugin.web.multientity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.host.Rows;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.Test;

/** The query entity's design and release info are those of examples/search-detail.json. */
class EsQueryEntityInfoDetailPluginTest {

    private static FormView open() throws IOException {
        JSONObject session = JSON.parseObject(new String(Files.readAllBytes(Paths.get("../examples/search-detail.json")), StandardCharsets.UTF_8));
        session.remove("steps");
        Runner.load(session);
        // The form opens in ADDNEW but is pointed at its entity by the number parameter.
        FormView view = Runner.open("hrcs_esqueryentitydetail", OperationStatus.ADDNEW, null, Map.of("number", "hrpi_empquery"));
        // Discards the output of opening so each test checks only its own tips.
        Host.drainShown();
        return view;
    }

    private static void saveAs(FormView view, String type) {
        view.getModel().setValue("radiogroupscheme", type);
        view.itemClick("bar_saveconfig");
        view.answer(MessageBoxResult.Yes);
    }

    @Test
    void theDetailShowsTheDesignAndSavesTheChosenDataSource() throws IOException {
        FormView view = open();
        assertEquals("ALGO", view.getModel().getValue("radiogroupscheme"));
        assertEquals("7.17.29", view.getModel().getValue("esversion"));
        assertEquals("人员", view.getModel().getValue("selectfieldentityname", 1));
        ((EntryGrid) view.getControl("queryrelationenrtry")).fireCellClick("childentityalias", 0);
        assertEquals("person(hrpi_employee.person)", view.getModel().getValue("relaparententityprop", 0));
        assertEquals("人员.id(hrpi_person.id)", view.getModel().getValue("relachilddisplayname", 0));

        view.getModel().setValue("radiogroupquerytype", "SUBQUERY");
        saveAs(view, "KSQL");
        // Under KSQL, the query type SUBQUERY is stored as ksqlquerytype.
        assertEquals("SUBQUERY", Store.load("hrcs_entityreleaseinfo", 711L).getString("ksqlquerytype"));
        saveAs(view, "ES");
        assertEquals("ES", Store.load("hrcs_entityreleaseinfo", 711L).getString("datasourcetype"));
    }

    @Test
    void esIsRefusedWithoutADeploymentOrDuringAFullSync() throws IOException {
        FormView view = open();
        // A sync record for scheme 801 with status "1" makes ES be refused with the
        // sync-in-progress tip.
        Store.save(Rows.fromJson(Store.typeOf("hrcs_essyncrecord"), JSON.parseObject("{\"esscheme\": 801, \"syncstatus\": \"1\"}")));
        saveAs(view, "ES");
        assertTrue(Host.drainShown().contains("[hrcs_esqueryentitydetail] tip: 批量同步ES数据中，请耐心等待！"));

        // A blank combostatus gives the tip that no deployment exists.
        view.getModel().setValue("combostatus", "");
        saveAs(view, "ES");
        assertTrue(Host.drainShown().contains("[hrcs_esqueryentitydetail] tip: ES部署信息为空，请先同步ES数据！"));
        // Neither ES attempt was saved, so the data source stays ALGO.
        assertEquals("ALGO", Store.load("hrcs_entityreleaseinfo", 711L).getString("datasourcetype"));
    }
}
