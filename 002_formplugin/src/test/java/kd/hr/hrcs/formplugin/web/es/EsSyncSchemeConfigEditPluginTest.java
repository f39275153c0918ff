/*
 * Tests the search sync scheme form hrcs_essyncschemecfig. Creating a scheme for a query entity
 * fills its relation entry, and a relation row with modeltype 3 needs an array field picked in a
 * dialog. Editing scheme 801 asks for confirmation before save only when the relation has changed.
 * Manual sync checks the search server and any pending record before going further.
 */
package kd.hr.hrcs.formplugin.web.es;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.host.Rows;
import kd.bos.host.Runner;
import kd.bos.host.SearchServer;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import org.junit.jupiter.api.Test;

/** The rows are those of examples/search-scheme.json (ES config on port 19283). */
class EsSyncSchemeConfigEditPluginTest {

    /**
     * Steps are removed from the session, so only its data is loaded.
     */
    private static void load() throws IOException {
        JSONObject session = JSON.parseObject(new String(Files.readAllBytes(Paths.get("../examples/search-scheme.json")), StandardCharsets.UTF_8));
        session.remove("steps");
        Runner.load(session);
    }

    @Test
    void aSchemeForAnAiQueryEntityGetsItsRelationsAndArrayFields() throws IOException {
        load();
        FormView view = Runner.open("hrcs_essyncschemecfig", OperationStatus.ADDNEW, null, null);
        // Choosing hrpi_empquery as the query entity sets bizapplytype 2 and adds a relation row
        // whose child alias is hrpi_person.
        view.selectF7("queryentity", -1, List.of("hrpi_empquery"));
        assertTrue(Host.drainShown().contains("[hrcs_essyncschemecfig] selection list bos_entityobject [id in ('hrpi_empquery')] offers [hrpi_empquery(hrpi_empquery)]"));
        assertEquals("2", view.getModel().getValue("bizapplytype"));
        assertEquals("hrpi_person", view.getModel().getValue("childentityalias", 0));

        view.getModel().setValue("enable", "0");
        // Modeltype 3 on row 0 puts a prompt into arrayfiledtxt until a field is picked.
        view.getModel().setValue("modeltype", "3", 0);
        assertEquals("请选择数组字段", view.getModel().getValue("arrayfiledtxt", 0));
        EntryGrid grid = view.getControl("queryrelationenrtry");
        // Clicking that cell opens hrcs_esentityfieldselect with two field rows. Selecting row 1
        // and pressing OK writes the key name and the path text 人员.姓名 back to row 0.
        grid.fireCellClick("arrayfiledtxt", 0);
        FormView picker = Host.top();
        assertEquals("hrcs_esentityfieldselect", picker.getEntityId());
        assertEquals(2, picker.getModel().getEntryEntity("entryentity").size());
        ((EntryGrid) picker.getControl("entryentity")).selectRows(new int[] {1}, 1);
        picker.click("btnok");
        assertEquals("name", view.getModel().getValue("arrayfiled", 0));
        assertEquals("人员.姓名", view.getModel().getValue("arrayfiledtxt", 0));

        view.getModel().setValue("number", "S02");
        // enable was set to 0 before save, and the saved relation row keeps modeltype 3.
        assertTrue(view.invokeOperation("save").isSuccess());
        DynamicObject saved = Store.query("hrcs_essyncschemecfig", new QFilter("number", "=", "S02")).get(0);
        assertEquals("3", saved.getDynamicObjectCollection("queryrelationenrtry").get(0).getString("modeltype"));
    }

    @Test
    void changingTheRelationOfASchemeAsksAndRestartsTheInitialSync() throws IOException {
        load();
        FormView view = Runner.open("hrcs_essyncschemecfig", OperationStatus.EDIT, 801L, null);
        assertEquals("人员.姓名", view.getModel().getValue("arrayfiledtxt", 0));
        // With nothing changed, save asks nothing. After relationtype changes to 2, save asks
        // first and the model reports changed data.
        view.itemClick("bar_save");
        assertFalse(view.hasConfirm());
        view.getModel().setValue("relationtype", "2");
        view.itemClick("bar_save");
        assertTrue(view.hasConfirm());
        assertTrue(view.getModel().getDataChanged());
        view.answer(MessageBoxResult.Yes);
        // Answering Yes saves and resets initstate to 0, which restarts the initial sync.
        assertEquals("0", Store.load("hrcs_essyncschemecfig", 801L).getString("initstate"));
    }

    @Test
    void syncNeedsAReachableSearchServerAndNoPendingRecord() throws IOException {
        load();
        FormView view = Runner.open("hrcs_essyncschemecfig", OperationStatus.EDIT, 801L, null);
        Host.drainShown();
        // With the server on 19283 stopped, manual sync shows the connection error.
        SearchServer.stop(19283);
        view.itemClick("manualsync");
        assertTrue(Host.drainShown().contains("[hrcs_essyncschemecfig] error: ES环境连接失败，请检查并修改配置信息"));

        SearchServer.start(19283, "elastic", "es-secret");
        // A record for scheme 801 with syncstatus 1 is pending, so sync stops with a tip, and the
        // scheme form stays on top.
        Store.save(Rows.fromJson(Store.typeOf("hrcs_essyncrecord"), JSON.parseObject("{\"esscheme\": 801, \"syncstatus\": \"1\"}")));
        view.itemClick("manualsync");
        assertTrue(Host.drainShown().contains("[hrcs_essyncschemecfig] tip: 当前存在同步中的同步任务，无需重复配置。"));
        assertEquals("hrcs_essyncschemecfig", Host.top().getEntityId());
    }
}
