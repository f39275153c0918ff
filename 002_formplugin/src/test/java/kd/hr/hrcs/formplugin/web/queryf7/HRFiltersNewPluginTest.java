/*
 * Opens the query F7 filter form with the parameters of the first step stored in
 * examples/queryf7filter.json. It checks the columns the filter grid offers and the condition it
 * restores, then confirms and reads what the form returns. The returned map carries the filter
 * rows together with the forList flag as the user left it.
 */
package kd.hr.hrcs.formplugin.web.queryf7;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.control.FilterGrid;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.Test;

/** The base-data control and its condition are those of examples/queryf7filter.json. */
class HRFiltersNewPluginTest {

    @Test
    void theFilterOffersTheQueryEntitysSelectedFieldsAndRestoresTheCondition() throws IOException {
        JSONObject session = JSON.parseObject(new String(Files.readAllBytes(Paths.get("../examples/queryf7filter.json")), StandardCharsets.UTF_8));
        // The parameters come from the session's first step and are read before the steps are
        // removed and the session loaded.
        JSONObject params = session.getJSONArray("steps").getJSONObject(0).getJSONObject("params");
        session.remove("steps");
        Runner.load(session);
        FormView view = Runner.open("hrcs_queryf7filter", OperationStatus.ADDNEW, null, params);
        FilterGrid grid = view.getControl("filtergridap");
        assertEquals("hrpi_empquery", grid.getEntityNumber());
        // Each filter column is rendered as field name and caption.
        List<String> columns = grid.getFilterColumns().stream().map(c -> c.get("fieldName") + " " + c.get("fieldCaption")).collect(Collectors.toList());
        assertEquals(List.of("iscurrentversion 当前版本", "leavedate 离职日期"), columns);
        // The field columns are a different set from the filter columns.
        assertEquals(List.of("org", "empnumber"), grid.getFieldColumns().stream().map(c -> c.get("fieldName")).collect(Collectors.toList()));
        assertEquals(Boolean.TRUE, view.getModel().getValue("forlist"));
        // The two rows of the stored condition are restored into the grid.
        assertEquals(2, grid.getFilterGridState().getFilterCondition().getFilterRow().size());
        Host.drainShown();

        view.getModel().setValue("forlist", false);
        // After forlist is cleared, OK returns the condition rows with forList=false, shown as the
        // form's first message.
        view.click("btnok");
        assertEquals("[hrcs_queryf7filter] returns {filterRow=[{compareType=>, fieldName=leavedate, value=[{value=2024-01-01}]}, "
                + "{compareType==, fieldName=hrpi_person.number, logic=0, value=[{value=P001}]}], forList=false}", Host.drainShown().get(0));
    }
}
