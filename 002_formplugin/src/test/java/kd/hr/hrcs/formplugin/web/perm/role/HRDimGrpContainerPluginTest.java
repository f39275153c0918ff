/*
 * Opens a dimension-group container inside a role page using data recorded in an example JSON
 * file, then checks the container's built controls and how closing it edits the role page's cache.
 * Setup keeps the recorded steps to harvest two objects: the role page cache holding assigned
 * dimension info, and the params the container was opened with. openContainer opens the role form
 * under the fixed page id rolepage, copies that cache into it, and opens the container as its
 * child, so the container and PermPageCacheUtil share one cache.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.PageCache;
import kd.bos.form.control.Html;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A dimension-group container of the role page of examples/permrole.json (its page cache and container params). */
class HRDimGrpContainerPluginTest {

    /**
     * Role page cache taken from the recorded step whose cache holds assignedDimInfo.
     */
    private JSONObject pageCache;
    /**
     * Params the recording used when it opened hrcs_dimgrpcontainer.
     */
    private JSONObject params;

    @BeforeEach
    void load() throws IOException {
        JSONObject session = JSON.parseObject(new String(Files.readAllBytes(Paths.get("../examples/permrole.json")), StandardCharsets.UTF_8));
        JSONArray steps = (JSONArray) session.remove("steps");
        Runner.load(session);
        // If the file lacks the cache step, pageCache stays null and openContainer throws on
        // forEach.
        for (Object step : steps) {
            JSONObject json = (JSONObject) step;
            if (json.containsKey("pageCache") && json.getJSONObject("pageCache").containsKey("assignedDimInfo")) {
                pageCache = json.getJSONObject("pageCache");
            } else if ("hrcs_dimgrpcontainer".equals(json.getString("open"))) {
                params = json.getJSONObject("params");
            }
        }
    }

    private FormView openContainer() {
        // The fixed page id rolepage lets a later PageCache("rolepage") reach the same cache.
        FormView role = Runner.open("hrcs_modifyrole", OperationStatus.ADDNEW, null, Map.of("groupId", "0"), null, "rolepage");
        // Each value is written back as JSON text, since the page cache stores strings.
        pageCache.forEach((key, value) -> role.getPageCache().put(key, JSON.toJSONString(value)));
        return Runner.open("hrcs_dimgrpcontainer", OperationStatus.ADDNEW, null, params, role);
    }

    @Test
    void containerBuildsItsDimensionsAndShowsTheRolesValues() {
        FormView container = openContainer();
        List<String> shown = Host.drainShown();
        // The container's flex panel must have been built while it opened.
        String panel = shown.stream().filter(line -> line.contains("control flexpanelap built")).findFirst().orElse("");
        assertFalse(panel.isEmpty());
        // Checkbox values mirror the role's stored dimension data: one value ticked, the other
        // not, and the not-limited box of D3 set.
        assertEquals(Boolean.TRUE, container.getModel().getValue("cbx1446253216483524611#F1#G1#D2"));
        assertEquals(Boolean.FALSE, container.getModel().getValue("cbx1446253216483524612#F1#G1#D2"));
        assertEquals(Boolean.TRUE, container.getModel().getValue("cbxnotlimit#F1#G1#D3"));
        assertTrue(((Html) container.getControl("customhtml#F1#G1#D1")).getConent().contains("总部、分部"));
        // D3 is not limited, so its custom html is hidden.
        assertTrue(container.describe().stream().anyMatch(line -> line.startsWith("  hidden:") && line.contains("customhtml#F1#G1#D3")));
    }

    @Test
    void closingWithClearDataRemovesTheGroupAndItsControls() {
        FormView container = openContainer();
        // Reads the cache the role form wrote under rolepage, so changes made on close are visible
        // here.
        PermPageCacheUtil main = new PermPageCacheUtil(new PageCache("rolepage"));
        assertTrue(main.getControlMap().containsKey("cbxnotlimit#F1#G1#D2"));
        // The clearData flag in the container's own cache makes close remove group G1, its
        // controls and its group-control entry from the role page cache.
        container.getPageCache().put("clearData", "1");
        container.close();
        assertFalse(main.getControlMap().containsKey("cbxnotlimit#F1#G1#D2"));
        assertFalse(main.getDataPermMap().get("F1").getDimGroupMap().containsKey("G1"));
        assertFalse(main.getGrpControlMap().containsKey("G1"));
    }
}
