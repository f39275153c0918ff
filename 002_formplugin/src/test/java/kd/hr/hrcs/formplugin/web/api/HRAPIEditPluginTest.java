/*
 * Exercises the API configuration form with new and stored records. Choosing an app fills in its
 * cloud and the isnonoriginal flag. Choosing a query entity with type 1 fills three entries:
 * entryentity for the joined entities, entryfield for the fields of the selected entity, and
 * entryfield1 for the fields of all entities together. Edits in entryfield are mirrored into the
 * matching entryfield1 row and, for parameter fields, into the param JSON. After a save, or when a
 * stored record is opened, the form is in view mode until modify is invoked, and the hidden
 * toolbar bars reflect this.
 */
package kd.hr.hrcs.formplugin.web.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.hr.hrcs.formplugin.web.perm.dimension.PermDimensionSession;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The API configuration form hrcs_apiconfig (examples/apiconfig.json). */
class HRAPIEditPluginTest {

    /**
     * Loaded before each test, because several tests open the stored records 9401 and 9402.
     */
    @BeforeEach
    void load() throws IOException {
        PermDimensionSession.load("apiconfig.json");
    }

    /**
     * Values of one field down every row of an entry, in row order.
     */
    private static List<String> column(FormView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(row -> row.getString(field)).collect(Collectors.toList());
    }

    /**
     * Scans the describe output for lines starting with "hidden: " and splits the rest on ", " to
     * see whether the key is listed there. The 8 skips that prefix. A key found on no such line
     * counts as shown.
     */
    private static boolean hidden(FormView view, String key) {
        return view.describe().stream().anyMatch(line -> line.trim().startsWith("hidden: ") && List.of(line.trim().substring(8).split(", ")).contains(key));
    }

    /**
     * The row is selected before the click is fired, so the click handler finds it both selected
     * and focused.
     */
    private static void clickRow(FormView view, String entry, int row) {
        EntryGrid grid = (EntryGrid) view.getControl(entry);
        grid.selectRows(new int[] {row}, row);
        grid.fireRowClick(row);
    }

    @Test
    void aNewApiTakesItsFieldsFromTheQueryEntityAndIsSaved() {
        FormView view = Runner.open("hrcs_apiconfig", OperationStatus.ADDNEW, null, null);
        // A new record hides the modify bar and the split container.
        assertTrue(hidden(view, "bar_modify") && hidden(view, "splitcontainerap"));
        view.selectF7("bizapp", -1, List.of("hrpi"));
        assertEquals("HRCLOUD", ((DynamicObject) view.getModel().getValue("bizcloud")).getString("id"));
        // Choosing hrpi sets isnonoriginal to 1; clearing the app in a later test sets it back to
        // 0.
        assertEquals("1", view.getModel().getValue("isnonoriginal"));
        view.getModel().setValue("type", "1");
        view.selectF7("mainentity", -1, List.of("hrpi_emppersonquery"));
        // The query entity yields its two joined entities, and entryfield starts with the fields
        // of the first one.
        assertEquals(List.of("hrpi_employee", "hrpi_person"), column(view, "entryentity", "entitykey"));
        assertEquals(List.of("leavedate", "iscurrentversion", "person"), column(view, "entryfield", "queryfield"));
        assertEquals(List.of("java.util.Date", "java.lang.Boolean", "kd.bos.dataentity.entity.DynamicObject"),
            column(view, "entryfield", "apifieldtype"));
        // entryfield1 lists the fields of every entity together: three of hrpi_employee and then
        // two of hrpi_person, so the person's first field is row 3.
        assertEquals(List.of("leavedate", "iscurrentversion", "person", "number", "name"), column(view, "entryfield1", "queryfield1"));
        // Row 2, person, is a base-data field: its type is DynamicObject, and it records the
        // entity it points to.
        assertEquals("hrpi_person", view.getModel().getValue("baseentityname", 2));
        clickRow(view, "entryentity", 1);
        // After the row click, entryfield shows the clicked entity's fields with the entity
        // prefix.
        assertEquals(List.of("hrpi_person.number", "hrpi_person.name"), column(view, "entryfield", "queryfield"));
        // Row 0 here is hrpi_person.number, which is row 3 of entryfield1, so the key and the
        // param flag land there.
        view.getModel().setValue("apifieldkey", "personNo", 0);
        view.getModel().setValue("isparam", true, 0);
        assertEquals("personNo", view.getModel().getValue("apifieldkey1", 3));
        assertEquals(Boolean.TRUE, view.getModel().getValue("isparam1", 3));
        // param maps each marked field to its display path, the entity caption followed by the
        // field caption.
        assertEquals("{\"hrpi_person.number\":\"人员.编号\"}", view.getModel().getValue("param"));
        view.getModel().setValue("number", "API_PERSON");
        assertTrue(view.invokeOperation("save").isSuccess());
        assertFalse(hidden(view, "bar_modify"));
        // The first line of describe carries the form status in brackets.
        assertTrue(view.describe().get(0).contains("(VIEW)"));
        DynamicObject saved = Store.load("hrcs_apiconfig", view.getModel().getDataEntity().getPkValue());
        // Reloading from the store shows that the mirrored key was saved and not only displayed.
        assertEquals("personNo", saved.getDynamicObjectCollection("entryfield1").get(3).getString("apifieldkey1"));
    }

    @Test
    void theJoinedFieldsOfAQueryEntityAreListedUnderTheirOwnNames() {
        FormView view = Runner.open("hrcs_apiconfig", OperationStatus.ADDNEW, null, null);
        view.selectF7("bizapp", -1, List.of("hrpi"));
        view.getModel().setValue("type", "1");
        view.selectF7("mainentity", -1, List.of("hrpi_empquery"));
        // With hrpi_empquery, the joined fields are listed in that entity's own order, under plain
        // names and with their captions.
        assertEquals(List.of("iscurrentversion", "leavedate", "number", "name"), column(view, "entryfield1", "queryfield1"));
        assertEquals(List.of("当前版本", "离职日期", "编号", "姓名"), column(view, "entryfield1", "queryfieldname1"));
    }

    @Test
    void aStoredApiShowsItsSavedFieldSettingsReadOnlyUntilModified() {
        FormView view = Runner.open("hrcs_apiconfig", OperationStatus.EDIT, 9401L, null);
        // A stored record opened in EDIT status is shown in view mode, with the save bar hidden.
        assertTrue(view.describe().get(0).contains("(VIEW)") && hidden(view, "bar_save"));
        // The stored API keys replace the field names, for example quitDate for leavedate.
        assertEquals(List.of("quitDate", "iscurrentversion", "person"), column(view, "entryfield", "apifieldkey"));
        assertEquals(Boolean.TRUE, view.getModel().getValue("isparam", 2));
        clickRow(view, "entryentity", 1);
        assertEquals(List.of("number", "personName"), column(view, "entryfield", "apifieldkey"));
        // enablefield on the second row keeps its stored false when the entity is switched.
        assertEquals(Boolean.FALSE, view.getModel().getValue("enablefield", 1));
        view.invokeOperation("modify");
        assertTrue(view.describe().get(0).contains("(EDIT)") && !hidden(view, "bar_save") && hidden(view, "bar_modify"));
        // Clearing the app also clears its cloud and resets isnonoriginal to 0.
        view.getModel().setValue("bizapp", null);
        assertNull(view.getModel().getValue("bizcloud"));
        assertEquals("0", view.getModel().getValue("isnonoriginal"));
        view.close();
        assertTrue(hidden(Runner.open("hrcs_apiconfig", OperationStatus.VIEW, 9402L, null), "bar_modify"));
    }

    @Test
    void searchFiltersTheFieldsOfTheShownEntity() {
        FormView view = Runner.open("hrcs_apiconfig", OperationStatus.EDIT, 9401L, null);
        Search search = (Search) view.getControl("searchap");
        // Search matches field captions, so 人员 keeps only person; an empty text afterwards
        // restores all three rows.
        search.fireSearch("人员");
        assertEquals(List.of("person"), column(view, "entryfield", "queryfield"));
        search.fireSearch("");
        assertEquals(3, view.getModel().getEntryRowCount("entryfield"));
    }

    @Test
    void theParamIsSetAsideForCustomApisAndTheInputAndOutputRowsBecomeJson() {
        FormView view = Runner.open("hrcs_apiconfig", OperationStatus.EDIT, 9401L, null);
        view.invokeOperation("modify");
        // Type 2 empties param. Going back to type 1 rebuilds it from the marked fields, here the
        // stored person field.
        view.getModel().setValue("type", "2");
        assertEquals("", view.getModel().getValue("param"));
        view.getModel().setValue("type", "1");
        assertEquals("{\"person\":\"人员\"}", view.getModel().getValue("param"));
        view.invokeOperation("newinputentry");
        // The first add leaves inputparam null, because no row has content yet.
        assertNull(view.getModel().getValue("inputparam"));
        view.getModel().setValue("inputfieldkey", "orgId", 0);
        view.getModel().setValue("inputfieldtype", "long", 0);
        view.getModel().setValue("inputfielddefault", "1", 0);
        // Only filled rows go into inputparam. After this second add it holds row 0 alone, and the
        // new blank row is left out.
        view.invokeOperation("newinputentry");
        assertEquals("[{\"type\":\"long\",\"default\":\"1\",\"key\":\"orgId\"}]", view.getModel().getValue("inputparam"));
        view.getModel().setValue("outputtype", "list");
        view.invokeOperation("newoutputentry");
        // As with the input rows, an added blank output row leaves outputparam null.
        assertNull(view.getModel().getValue("outputparam"));
        view.getModel().setValue("outputfieldkey", "number", 0);
        // outputparam puts the field keys, with empty values, under data next to the chosen result
        // type. It is rebuilt as soon as a key is set, without another add.
        assertEquals("{\"data\":{\"number\":\"\"},\"resultType\":\"list\"}", view.getModel().getValue("outputparam"));
    }
}
