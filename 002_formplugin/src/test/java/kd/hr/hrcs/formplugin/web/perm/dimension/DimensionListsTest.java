/*
 * Drives three list forms on the session that PermDimensionSession loads before each test: the
 * field chooser, the permission item chooser and the SQL export of the dynamic form control list.
 * Each test opens a list through Runner with form parameters, then checks its rows or the lines
 * the host reports as shown.
 */
package kd.hr.hrcs.formplugin.web.perm.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.mvc.list.ListView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The field and permission item pickers (ChooseFieldPlugin, ChoosePermItemPlugin) and the SQL export of DynamicFormCtrlListPlugin. */
class DimensionListsTest {

    @BeforeEach
    void load() throws IOException {
        PermDimensionSession.load();
    }

    @Test
    void chooseFieldLeavesOutSelectedFieldsAndCountsTheRest() {
        // The JSON array in paramAllReadySelectedPropertyNameSet names isassign as already chosen,
        // so no offered row may carry that fieldid.
        ListView list = Runner.openList("hrcs_choosefield_page", Map.of("paramEntityName", "hrcs_permrelatcfg",
                "isDynamicFormType", false, "paramAllReadySelectedPropertyNameSet", JSONArray.parseArray("[\"isassign\"]")));
        List<DynamicObject> rows = list.getRows();
        // The first offered row is the app field, whose id joins three parts with ||.
        assertEquals("app||app||bos_devportal_bizapp", rows.get(0).getString("id"));
        assertTrue(rows.stream().noneMatch(r -> "isassign".equals(r.getString("fieldid"))));
        // The pager counts the fields offered; the list shows the first page of 20.
        int count = Integer.parseInt(list.describe().get(0).replaceAll(".*count (\\d+).*", "$1"));
        // The page holds at most 20 rows: if the pager counts 35 fields, min(35, 20) gives 20
        // rows, and with 7 fields all 7 are shown.
        assertEquals(Math.min(count, 20), rows.size());
    }

    @Test
    void permItemsLeaveOutForbiddenAndMainItems() {
        // forbidPermNums marks delete as forbidden and mainpermitem names edit, so both are left
        // out and view is the only item left; each id joins the item number and its display name
        // with ||.
        ListView list = Runner.openList("hrcs_choose_permitem", Map.of("paramEntityName", "hrpi_employee", "mainentityid",
                "hrpi_employee", "mainAppId", "hrpi", "appId", "hrpi", "forbidPermNums", "[\"delete\"]", "mainpermitem", "edit"));
        assertEquals(List.of("view||查看"), list.getRows().stream().map(r -> r.getString("id")).collect(Collectors.toList()));
    }

    @Test
    void generateSqlDownloadsTheScriptOfTheSelectedRows() {
        ListView list = Runner.openList("hrcs_dynaformctrl", null);
        list.itemClick("baritem_generatesql");
        assertTrue(Host.drainShown().stream().noneMatch(s -> s.contains("download")), "nothing selected, nothing exported");
        // After row 901 is selected, the second click must both start a download and show the
        // export success message.
        list.select(List.of(901L));
        list.itemClick("baritem_generatesql");
        List<String> shown = Host.drainShown();
        assertTrue(shown.stream().anyMatch(s -> s.contains("download")));
        assertTrue(shown.stream().anyMatch(s -> s.contains("导出成功")));
    }
}
