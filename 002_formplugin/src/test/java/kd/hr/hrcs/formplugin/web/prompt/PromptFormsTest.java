/*
 * Drives the prompt forms and lists through the host runner on the session in
 * examples/prompt.json, which every test reloads first. Forms are opened by form number with an
 * operation status, a primary key and custom parameters. Each test changes them through their
 * models, controls and operations, then checks control state, return data and the messages the
 * host shows. Tree node ids are a level, "_split_" and a key: level 1 is a cloud, 2 an app and 3 a
 * business object.
 */
package kd.hr.hrcs.formplugin.web.prompt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.form.container.Tab;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.bill.OperationStatus;
import kd.bos.ext.hr.metadata.form.control.Hint;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The prompt viewer, the custom-variable and rule-entry dialogs and the field list, on examples/prompt.json. */
class PromptFormsTest {

    /**
     * PromptImportExportTest also starts from this session. The path is relative, so the tests
     * must run from a directory whose parent holds examples.
     */
    static void loadSession() throws IOException {
        JSONObject session = JSON.parseObject(new String(Files.readAllBytes(Paths.get("../examples/prompt.json")), StandardCharsets.UTF_8));
        // Only the session's data is loaded; its "steps" entry is removed so each test drives the
        // forms itself.
        session.remove("steps");
        Runner.load(session);
        // Messages shown while loading are drained and discarded.
        Host.drainShown();
    }

    @BeforeEach
    void load() throws IOException {
        loadSession();
    }

    @Test
    void viewerShowsTheTextOfEachLanguage() {
        // The viewer takes the prompt's primary key and the business object as custom parameters.
        FormView view = Runner.open("hrcs_promptview", null, null, Map.of("prompt", 3000000001L, "businessobject", "hrpi_employee"));
        // The locale combo offers two items, "1" and "2", in that order; "1" shows the Chinese
        // text below and "2" the English one.
        assertEquals(List.of("1", "2"), ((ComboEdit) view.getControl("locale")).getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList()));
        Hint hint = view.getControl("hintap");
        // The edit form shows the stored text with placeholders such as "①#{person}#"; the viewer
        // shows nothing in their place, which leaves empty brackets here.
        assertEquals("<p>员工（）于离职，状态：已离职。</p>", hint.getConent());
        view.getModel().setValue("locale", "2");
        // Setting the locale on the model redraws the same hint; the two spaces are where
        // "①#{person.number}#" stands in the stored English text.
        assertEquals("<p>Employee  leaves</p>", hint.getConent());
        // a system prompt's own text stands for every language
        FormView sys = Runner.open("hrcs_promptview", null, null, Map.of("prompt", 3000000002L));
        sys.getModel().setValue("locale", "2");
        assertEquals("Check the leave date", ((Hint) sys.getControl("hintap")).getConent());
    }

    @Test
    void customVariableIsCheckedAndTriedBeforeItIsReturned() {
        // Opened with no status, key or parameters.
        FormView form = Runner.open("hrcs_promptcustomvar", null, null, null);
        // appId is empty and methodName and param are missing, so validation fails and one message
        // names all three problems.
        form.getModel().setValue("textfield", "{\"cloudId\":\"HRCLOUD\",\"appId\":\"\",\"serviceName\":\"x\"}");
        assertFalse(form.invokeOperation("validattext").isSuccess());
        assertTrue(Host.drainShown().stream().anyMatch(s -> s.contains("应用id值不能为空，方法名键有误，参数键有误！")));
        // Text that is not JSON also fails and leaves nothing to return.
        form.getModel().setValue("textfield", "not json");
        assertFalse(form.invokeOperation("validattext").isSuccess());
        assertNull(form.getReturnData());
        // A well-formed definition whose service cannot be found is not refused outright: the form
        // asks whether to save anyway and returns nothing until the question is answered.
        form.getModel().setValue("textfield", "{\"cloudId\":\"HRCLOUD\",\"appId\":\"hrpi\",\"serviceName\":\"hrpi.NoService\",\"methodName\":\"get\",\"param\":\"x\"}");
        form.invokeOperation("validattext");
        assertTrue(Host.drainShown().stream().anyMatch(s -> s.contains("获取微服务失败，是否继续保存？")));
        assertNull(form.getReturnData());
        // Answering Yes closes the form and returns a map whose "textfield" holds the entered
        // JSON, so its param reads "x".
        form.answer(MessageBoxResult.Yes);
        assertTrue(form.isClosed());
        assertEquals("x", JSON.parseObject(((Map<?, ?>) form.getReturnData()).get("textfield").toString()).getString("param"));
    }

    @Test
    void ruleEntryOffersThePromptsInScopeAndReturnsTheRule() {
        // The entry rule arrives as filter JSON, together with the row index it belongs to, the
        // entity and the form id.
        FormView form = Runner.open("hrcs_promptaddrule", null, null, Map.of("entity", "hrpi_employee", "formId", "hrpi_employee",
                "rowIndex", 0, "entryRule", "{\"filterRow\":[{\"fieldName\":\"iscurrentversion\",\"compareType\":\"=\",\"value\":[{\"value\":\"1\"}]}]}"));
        // Saving with no prompt chosen fails.
        assertFalse(form.invokeOperation("save").isSuccess());
        // Opening the prompt F7 with an empty selection makes the host show the prompts it offers,
        // read here from that message.
        form.selectF7("prompt", -1, List.of());
        String offered = Host.drainShown().stream().filter(s -> s.contains("offers")).findFirst().orElse("");
        // this form's, its app's and extension apps', its cloud's and the global prompts; not another app's
        assertTrue(offered.endsWith("offers [3000000001(P001), 3000000002(P002), 3000000003(P003), 3000000004(P004), 3000000006(P006)]"), offered);
        // Picking the second prompt and saving returns the chosen prompt as a DynamicObject, the
        // row index as given, and a rule built from the entry rule passed in.
        form.selectF7("prompt", -1, List.of(3000000002L));
        form.invokeOperation("save");
        Map<?, ?> data = (Map<?, ?>) form.getReturnData();
        assertEquals(3000000002L, ((DynamicObject) data.get("prompt")).getPkValue());
        assertEquals(0, data.get("rowIndex"));
        assertTrue(data.get("rule").toString().contains("\"fieldName\":\"iscurrentversion\""));
    }

    @Test
    void fieldListOffersTheHeaderFields() {
        // The business object is passed as paramEntityName.
        ListView list = Runner.openList("hrcs_promptfieldchoose", Map.of("paramEntityName", "hrpi_employee"));
        // The base-data field person appears as its number and name sub-fields, ahead of the plain
        // fields.
        assertEquals(List.of("person.number", "person.name", "iscurrentversion", "leavedate"),
                list.getRows().stream().map(r -> r.getString("fieldid")).collect(Collectors.toList()));
    }

    @Test
    void controlListLeavesOutControlsWithRules() {
        // leavedate, which the field list offers, is absent here, and person appears as one
        // control, not split.
        ListView list = Runner.openList("hrcs_controlchoose", Map.of("entityId", "hrpi_employee"));
        assertEquals(List.of("person", "iscurrentversion"), list.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList()));
    }

    @Test
    void editFormShowsRulesTabsAndDefaults() {
        // Prompt 3000000001 opened in edit status loads its rule entry, whose first row is R001.
        FormView edit = Runner.open("hrcs_prompt", OperationStatus.EDIT, 3000000001L, null);
        assertEquals("R001", edit.getModel().getValue("rulenumber", 0));
        // The first tab is current after opening.
        assertEquals("1", ((Tab) edit.getControl("tabap")).getCurrentTab());
        // The editor holds the stored text with its placeholders, unlike the viewer.
        assertTrue(((RichTextEditor) edit.getControl("promptcontent")).getText().startsWith("<p>员工①#{person}#"));
        // Nothing done while opening marks the model as changed.
        assertFalse(edit.getModel().getDataChanged());
        // a preset prompt without its own text takes the system text
        FormView preset = Runner.open("hrcs_prompt", OperationStatus.EDIT, 3000000006L, null);
        assertEquals("预置文案", ((ILocaleString) preset.getModel().getValue("promptlangcontent")).getLocaleValue());
        // a new prompt takes its cloud and app from the tree node its parent caches
        FormView parent = Runner.open("hrcs_promptcustomvar", null, null, null);
        // The parent's page cache holds the selected tree node, here level 2, an app, with key
        // hrpi.
        parent.getPageCache().put("nodeId", "2_split_hrpi");
        // The extra argument opens the new form as a child of that parent.
        FormView created = Runner.open("hrcs_prompt", OperationStatus.ADDNEW, null, null, parent);
        // Worked from "2_split_hrpi": the level "2" goes to selectcontent and the key to app, and
        // the cloud is HRCLOUD although the node names only the app.
        assertEquals("2", created.getModel().getValue("selectcontent"));
        assertEquals("HRCLOUD", ((DynamicObject) created.getModel().getValue("cloud")).getPkValue());
        assertEquals("hrpi", ((DynamicObject) created.getModel().getValue("app")).getPkValue());
    }

    @Test
    void treeListBrowsesCloudsAppsAndBusinessObjects() {
        // The list opens with no parameters; the focus stays on root 1010 through the expansions.
        ListView list = Runner.openList("hrcs_prompt", null);
        TreeView tree = list.getControl("treeview");
        // The cloud node is expanded before its app node.
        tree.fireNodeExpand("1_split_HRCLOUD");
        // an app shows as its deepest extension, with the business objects of its family
        tree.fireNodeExpand("2_split_hrpiext");
        // hrpi appears under the id hrpiext, with both hrpi objects under it; hrcs is listed but
        // not expanded.
        assertEquals("1010 \"全部\" [1_split_HRCLOUD \"HR云\" [2_split_hrcs \"HR基础服务\" +[], 2_split_hrpiext \"人员信息扩展\" "
                + "[3_split_hrpi_employee \"员工\", 3_split_hrpi_person \"自然人\"]]]; focus 1010", tree.describe());
        // Clicking the app lists the prompts of its family, P001 and P002; clicking a business
        // object narrows the list to that object's P001.
        tree.fireNodeClick("2_split_hrpiext");
        assertEquals(List.of("P001", "P002"), list.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList()));
        tree.fireNodeClick("3_split_hrpi_employee");
        assertEquals(List.of("P001"), list.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList()));
        // With the employee node selected, the new prompt opens on top with that object filled in,
        // and is closed before the search.
        list.itemClick("tblnew");
        FormView created = (FormView) Host.top();
        assertEquals("hrpi_employee", ((DynamicObject) created.getModel().getValue("businessobject")).getPkValue());
        created.close();
        ((Search) list.getControl("searchap")).fireSearch("自然");
        // Searching on a name fragment keeps only the matching business-object node, so the
        // employee node is gone.
        assertTrue(tree.describe().contains("[3_split_hrpi_person \"自然人\"]") && !tree.describe().contains("员工"), tree.describe());
    }
}
