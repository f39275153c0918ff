/*
 * Tests four permission plug-ins over the dimension session that is loaded before each test. They
 * cover the field picker list, which leaves out properties already chosen, the rebuild of entity
 * special functions, defaults of the entity dimension config that depend on the organisation
 * picked on the parent form, and the confirmation on turning on the limited assign range.
 */
package kd.hr.hrcs.formplugin.web.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hrcs.formplugin.web.perm.dimension.PermDimensionSession;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The top-level permission plug-ins: FieldListPlugin, EntitySpecFuncList, EntityDimConfigEdit, LimitAdminAssignDimRangePlugin. */
class PermConfigFormsTest {

    @BeforeEach
    void load() throws IOException {
        PermDimensionSession.load();
    }

    @Test
    void fieldListOffersFieldsOrDynamicFormPropertiesButTheSelected() {
        // The already-selected set lists the properties to leave out, here app.
        ListView list = Runner.openList("hrcs_field_page", Map.of("paramEntityName", "hrcs_permrelatcfg",
                "paramAllReadySelectedPropertyNameSet", JSONArray.parseArray("[\"app\"]")));
        List<DynamicObject> rows = list.getRows();
        assertEquals("app.bizcloud", rows.get(0).getString("fieldid"), "sorted by field id, app left out");
        // The pager counts the fields offered; the list shows the first page of 20.
        int count = Integer.parseInt(list.describe().get(0).replaceAll(".*count (\\d+).*", "$1"));
        assertEquals(Math.min(count, 20), rows.size());
        ListView dyn = Runner.openList("hrcs_field_page", Map.of("paramEntityName", "hrcs_rptdyn",
                "paramAllReadySelectedPropertyNameSet", JSONArray.parseArray("[\"org\"]")));
        // For the dynamic form hrcs_rptdyn, ids take the form key||name||flag, and leaving out org
        // leaves dept and job.
        assertEquals(List.of("dept||部门||false", "job||职位||false"),
                dyn.getRows().stream().map(r -> r.getString("id")).collect(Collectors.toList()));
        assertTrue(dyn.describe().get(0).contains("count 2"), "the pager counts the properties offered");
    }

    @Test
    void specFuncInitRebuildsTheEntityFunctions() {
        ListView list = Runner.openList("hrcs_entityspecfuncgen", null);
        // The init operation rebuilds the rows into two, and the hrpi_person row gets isappsame 0
        // and function 12.
        list.invokeOperation("donothing_initcal");
        List<DynamicObject> rows = Store.query("hrcs_entityspecfuncgen");
        assertEquals(2, rows.size());
        DynamicObject person = rows.stream().filter(r -> "hrpi_person".equals(r.getString("entity"))).findFirst().get();
        assertEquals("0", person.getString("isappsame"));
        assertEquals(12L, person.getLong("bucafunc.id"));
    }

    @Test
    void dimConfigFollowsTheSystemParametersBelowTheRootOrg() {
        FormView org = Runner.open("hrcs_permconfigorg", OperationStatus.ADDNEW, null, null);
        org.getModel().setValue("orgfield", 100001L);
        FormView config = Runner.open("hrcs_entitydimconfig", OperationStatus.ADDNEW, null, null, org);
        // With org 100001, customentitydim opens on and both it and limitassigndimrange are
        // disabled. With 100000 it opens off.
        assertEquals(true, config.getModel().getValue("customentitydim"));
        assertTrue(config.describe().stream().anyMatch(l -> l.contains("disabled: customentitydim, limitassigndimrange")));
        // Closed so the config can be reopened under the other organisation.
        config.close();
        org.getModel().setValue("orgfield", 100000L);
        config = Runner.open("hrcs_entitydimconfig", OperationStatus.ADDNEW, null, null, org);
        assertEquals(false, config.getModel().getValue("customentitydim"));
    }

    @Test
    void limitAssignRangeChangeIsUndoneOnCancel() {
        FormView org = Runner.open("hrcs_permconfigorg", OperationStatus.ADDNEW, null, null);
        org.getModel().setValue("orgfield", 100000L);
        FormView config = Runner.open("hrcs_entitydimconfig", OperationStatus.ADDNEW, null, null, org);
        config.getModel().setValue("limitassigndimrange", true);
        config.answer(MessageBoxResult.Cancel);
        // Turning the range on asks first. Cancel puts it back to false, and Yes keeps it true.
        assertEquals(false, config.getModel().getValue("limitassigndimrange"));
        config.getModel().setValue("limitassigndimrange", true);
        config.answer(MessageBoxResult.Yes);
        assertEquals(true, config.getModel().getValue("limitassigndimrange"));
        assertTrue(Host.drainShown().stream().anyMatch(s -> s.contains("是否开启")));
    }
}
