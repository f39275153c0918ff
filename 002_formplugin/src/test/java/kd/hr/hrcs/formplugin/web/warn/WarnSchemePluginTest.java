/*
 * Drives the warning scheme form on the data of msgwarn.json. The tests cover a new scheme's
 * default HR management org and the check that the org is filled. They also cover how an org row
 * is added to the common filter while saving and dropped from it when running. Results are read
 * from the host's shown messages, the grid state and the stored scheme.
 */
package kd.hr.hrcs.formplugin.web.warn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.FilterGrid;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.hr.hrcs.formplugin.web.msgcenter.MsgTestData;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The warning scheme form (bos_warnschedule) and its HR management org. */
class WarnSchemePluginTest {

    @BeforeEach
    void load() {
        MsgTestData.load("msgwarn.json");
    }

    /**
     * Builds one filter row on the field, with compare type "110" and a single value.
     */
    private static SimpleFilterRow row(String field, String value) {
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName(field);
        row.setCompareType("110");
        row.setValue(List.of(new FilterValue(value)));
        return row;
    }

    @Test
    void aSchemeIsSavedWithItsOrgAndTheOrgRowOnlyWhileSaving() {
        FormView view = Runner.open("bos_warnschedule", OperationStatus.ADDNEW, null, null);
        // A new scheme starts with org 100000.
        assertEquals(100000L, view.getModel().getDataEntity().getLong("org"));
        view.getModel().setValue("number", "WS03");
        view.getModel().setValue("early_warn", 972L);
        // With the org cleared, saving is refused with a request for the HR management org.
        view.getModel().setValue("org", null);
        view.itemClick("btn_save");
        assertTrue(MsgTestData.shown("请输入HR管理组织"));
        view.getModel().setValue("org", 100001L);
        view.itemClick("btn_save");
        // While saving, a row with the org's number, HRORG2 for 100001, is put in the filter;
        // afterwards the grid holds no rows.
        assertTrue(Host.drainShown().contains("filter common_filter [org.number 110 [HRORG2]]"));
        assertTrue(((FilterGrid) view.getControl("common_filter")).getFilterGridState().getFilterCondition().getFilterRow().isEmpty());
        // The stored scheme keeps the org set on the form.
        assertEquals(100001L, Store.query("bos_warnschedule", new kd.bos.orm.query.QFilter("number", "=", "WS03")).get(0).getLong("org"));
    }

    @Test
    void aSchemeWithoutAWarningIsSavedWithItsOrg() {
        // With no early warning set, the default org 100000 is still saved.
        FormView view = Runner.open("bos_warnschedule", OperationStatus.ADDNEW, null, null);
        view.getModel().setValue("number", "WS04");
        view.itemClick("btn_save");
        assertEquals(100000L, Store.query("bos_warnschedule", new kd.bos.orm.query.QFilter("number", "=", "WS04")).get(0).getLong("org"));
    }

    @Test
    void aStoredSchemeKeepsItsOrgAndDropsTheDataSourceOrgRowWhenRun() {
        // Scheme 962 opens with its stored org 100001.
        FormView view = Runner.open("bos_warnschedule", OperationStatus.EDIT, 962L, null);
        assertEquals(100001L, view.getModel().getDataEntity().getLong("org"));
        FilterGrid grid = view.getControl("common_filter");
        FilterCondition condition = new FilterCondition();
        condition.addFilterRow(row("org.number", "HRORG"));
        condition.addFilterRow(row("name", "经理"));
        // The grid gets an org row with an org number and a name row.
        grid.SetValue(condition);
        view.getModel().setValue("org", 100000L);
        // Running drops the org row and keeps the name row; the stored scheme then holds org
        // 100000, the value set before running.
        view.itemClick("btn_run");
        assertEquals(1, grid.getFilterGridState().getFilterCondition().getFilterRow().size());
        assertEquals(100000L, Store.load("bos_warnschedule", 962L).getLong("org"));
    }
}
