/*
 * Tests the label data list hrcs_labeldatalist, the add-data page it opens and the strategy filter
 * popup. The session is read from label-data.json before each test and kept, so params can return
 * a form's open parameters from its open step. The list is opened over an hrcs_lblstrategy list
 * view, whose tab caption tabpagelabel1 shows the record count and is checked after deletes and
 * adds. The add-data page keeps its query in the page cache.
 */
package kd.hr.hrcs.formplugin.web.label;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The label data list, the add-data page and the strategy filter popup (examples/label-data.json). */
class LabelDataTest {

    private JSONObject session;

    @BeforeEach
    void load() throws Exception {
        session = JSON.parseObject(new String(Files.readAllBytes(Paths.get("../examples/label-data.json")), StandardCharsets.UTF_8));
        Runner.load(session);
    }

    /** The session's open step for a form: its params. */
    private Map<String, Object> params(String formId) {
        // Takes the first step whose open equals formId; get() throws NoSuchElementException if no
        // step matches.
        return session.getJSONArray("steps").stream().map(step -> (JSONObject) step)
                .filter(step -> formId.equals(step.getString("open"))).findFirst().get().getJSONObject("params");
    }

    private FormView openList() {
        return Runner.open("hrcs_labeldatalist", OperationStatus.ADDNEW, null, params("hrcs_labeldatalist"), Runner.openList("hrcs_lblstrategy", Map.of()));
    }

    private static List<String> ids(FormView view) {
        return view.getModel().getEntryEntity("entryentity").stream().map(row -> row.getString("id")).collect(Collectors.toList());
    }

    @Test
    void theListShowsPagesAndDeletesTheSelectedRows() {
        FormView list = openList();
        // The grid shows 20 rows a page. Page 2 holds the last two of 22 records, 9020 and 9021.
        assertEquals(20, ids(list).size());
        EntryGrid grid = list.getControl("entryentity");
        grid.turnPage(2);
        assertEquals(List.of("9020", "9021"), ids(list));
        grid.selectRows(new int[]{0}, 0);
        list.invokeOperation("deleteentry");
        // deleteentry only asks for confirmation. Rows stay until Yes is answered, and then the
        // strategy tab count drops to 21.
        assertEquals(List.of("9020", "9021"), ids(list));
        Host.drainShown();
        list.answer(MessageBoxResult.Yes);
        assertEquals(List.of("9021"), ids(list));
        assertTrue(Host.drainShown().contains("[hrcs_lblstrategy] control tabpagelabel1 changed: {text={zh_CN=VIP(21)}}"));
    }

    @Test
    void addedDataComesFirstLabelledByTheUser() {
        FormView list = openList();
        list.invokeOperation("adddata");
        FormView add = Host.top();
        // 601 is labelled already
        assertEquals(List.of("602", "603"), ids(add));
        ((EntryGrid) add.getControl("entryentity")).selectRows(new int[]{1}, 1);
        // Row 1 is 603. Saving labels it, so the list shows 603 first with labelperson 1001, and
        // the count rises to 23.
        add.invokeOperation("save");
        Host.drainShown();
        add.close();
        assertEquals("603", list.getModel().getEntryEntity("entryentity").get(0).getString("id"));
        assertEquals("1001", list.getModel().getEntryEntity("entryentity").get(0).getString("labelperson"));
        assertTrue(Host.drainShown().contains("[hrcs_lblstrategy] control tabpagelabel1 changed: {text={zh_CN=VIP(23)}}"));
    }

    @Test
    void theAddPagesQueryIsKeptInThePageCacheForTheNextRequest() {
        openList().invokeOperation("adddata");
        FormView add = Host.top();
        add.getModel().setValue("text0", "P002");
        // Querying text0 P002 narrows the rows to 602 and caches the matching ids as "[602]" under
        // id.
        add.invokeOperation("query");
        assertEquals(List.of("602"), ids(add));
        assertEquals("[602]", add.getPageCache().get("id"));
        // a later request builds the grid afresh from the cached filter and ids
        ((EntryGrid) add.getControl("entryentity")).turnPage(1);
        assertEquals(List.of("602"), ids(add));
        // reset drops the query and shows both candidates again.
        add.invokeOperation("reset");
        assertEquals(List.of("602", "603"), ids(add));
    }

    @Test
    void theFilterPopupEchoesValuesAndNoLimitDisablesItsGroup() {
        FormView filter = Runner.open("hrcs_labelstrategyfilter", OperationStatus.ADDNEW, null, params("hrcs_labelstrategyfilter"));
        // hasfilter1 comes back true from the params, and its group mulcombofield1 is disabled. A
        // true hasfilterN means no limit and disables group N.
        assertEquals(Boolean.TRUE, filter.getModel().getValue("hasfilter1"));
        assertTrue(filter.describe().contains("  disabled: mulcombofield1"));
        filter.getModel().setValue("hasfilter0", true);
        // Ticking hasfilter0 clears the start date of daterangefield0 and disables it. Unticking
        // hasfilter1 enables mulcombofield1 again.
        assertNull(filter.getModel().getValue("daterangefield0startdate"));
        assertTrue(filter.describe().contains("  disabled: daterangefield0, mulcombofield1"));
        filter.getModel().setValue("hasfilter1", false);
        assertTrue(filter.describe().contains("  disabled: daterangefield0"));
    }
}
