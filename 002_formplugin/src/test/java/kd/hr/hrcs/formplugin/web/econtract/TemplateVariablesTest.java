/*
 * Exercises the contract-template variable forms against a session loaded from
 * examples/econtractvariables.json. The forms covered are the common-variable list and edit form,
 * the variable-config tree and its child-entity dialog, keyword mapping read from Word templates,
 * the field pickers and the field list provider. Variables point at config rows, with 900 as root
 * and 910 as a child under it, and saving a config or a variable filter changes the root's
 * modelupgradflag. Helpers open the variable list as a parent view and seed child config 910 for
 * the tree tests. Assertions read saved rows from Store and messages from Host.drainShown.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.FilterGrid;
import kd.bos.host.FileStore;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.common.model.econtract.EContEntityField;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TemplateVariablesTest {

    /**
     * Maps the business entity number to its display alias. The alias is the first segment of
     * entity paths such as 合同申请.行政组织.name and of long names in the field list.
     */
    private static final Map<String, Object> MAPPING = Map.of("hlcm_contractapplybase", "合同申请");

    @BeforeEach
    void load() throws Exception {
        // The session's attachments entry is removed, and the two templates are then stored under
        // the names tpl.docx and tpl-ok.docx that later tests pass as attamchmentPath.
        JSONObject session = JSON.parseObject(Files.readString(Path.of("../examples/econtractvariables.json")));
        session.remove("attachments");
        Runner.load(session);
        FileStore.saveAttachment("tpl.docx", Files.newInputStream(Path.of("../examples/econtract-template.docx")));
        FileStore.saveAttachment("tpl-ok.docx", Files.newInputStream(Path.of("../examples/econtract-template-ok.docx")));
    }

    private static ListView list() {
        // Opens the variable list with configEnter 1 and the alias map. Several tests use this
        // list as the parent view of the form they open.
        return Runner.openList("hrcs_commonvariable", new HashMap<>(Map.of("configEnter", "1", "mappingEntity", MAPPING)));
    }

    @Test
    void theListDescribesEachEnabledVariable() {
        String rows = String.join("\n", list().describe());
        // The rule text joins the entity path and the filter, with the field's display name in
        // place of its key. A custom-key variable shows its key instead, and V003 must not appear
        // in the list.
        assertTrue(rows.contains("ruletext=业务对象属性：合同申请.行政组织.name；过滤条件：员工姓名 like 张"), rows);
        assertTrue(rows.contains("ruletext=映射key：signer"), rows);
        assertFalse(rows.contains("V003"), rows);
    }

    @Test
    void savingAVariableStoresItsFilterUnderTheConfigAndMarksTheTree() {
        // Variable 701 opens in edit with the list as parent, and its entity path reads back as
        // the alias-prefixed chain.
        FormView view = Runner.open("hrcs_commonvariable", OperationStatus.EDIT, 701L, new HashMap<>(), list());
        assertEquals("合同申请.行政组织.name", view.getModel().getValue("entityproperty"));
        FilterGrid grid = view.getControl("filtergridap");
        grid.SetValue(JSON.parseObject("{\"filterRow\": [{\"fieldName\": \"empname\", \"compareType\": \"=\", \"value\": [{\"value\": \"张三\"}]}]}",
                FilterCondition.class));
        assertTrue(view.invokeOperation("save").isSuccess());
        DynamicObject saved = Store.load("hrcs_commonvariable", 701L);
        assertEquals("业务对象属性：合同申请.行政组织.name；过滤条件：员工姓名 = 张三", saved.getString("ruletext"));
        // The filter is stored under the config id 900. Saving a variable sets the config's
        // modelupgradflag to 2, while the config saves further down set it to 1.
        assertTrue(saved.getString("filtercondition").startsWith("{\"900\":"));
        assertEquals("2", Store.load("hrcs_tplvariableconfig", 900L).getString("modelupgradflag"));
    }

    @Test
    void aCustomKeyIsLettersDigitsOrUnderscores() {
        FormView view = Runner.open("hrcs_commonvariable", OperationStatus.ADDNEW, null, new HashMap<>(), list());
        // getvalueway 2 selects a custom key. This key holds non-ASCII characters and a space, so
        // save fails with the tip that allows only 1 to 50 letters, digits or underscores.
        view.getModel().setValue("getvalueway", "2");
        view.getModel().setValue("custkey", "甲方 代表");
        Host.drainShown();
        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(Host.drainShown().contains("[hrcs_commonvariable] tip: 请输入1-50位字符，仅支持英文字母、数字或下划线_"));
    }

    @Test
    void aChildEntityNeedsItsRelationAndIsSavedBelowItsParent() {
        // The dialog gets the parent entity, its alias and parentid 900 as custom parameters, and
        // the new child is later found under parentid 900.
        FormView view = Runner.open("hrcs_addtplvariableconfig", OperationStatus.ADDNEW, null, new HashMap<>(Map.of(
                "parententity", "hlcm_contractapplybase", "mainentity", "hlcm_contractapplybase", "parentalias", "合同申请", "parentid", "900")));
        view.getModel().setValue("sonentity", "haos_adminorghr");
        view.getModel().setValue("number", "adminorg");
        Host.drainShown();
        // With no relation row, save is refused with a tip asking for the entity relation.
        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(Host.drainShown().contains("[hrcs_addtplvariableconfig] tip: 请设置实体关联关系。"));
        // One relation row joins the parent's adminorg field to the child's id. With it the save
        // succeeds, and the dialog returns the child's entity number.
        int row = view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("parentfield", "adminorg", row);
        view.getModel().setValue("sonfield", "id", row);
        assertTrue(view.invokeOperation("save").isSuccess());
        assertTrue(Host.drainShown().stream().anyMatch(line -> line.startsWith("[hrcs_addtplvariableconfig] returns {number=haos_adminorghr")));
        List<DynamicObject> children = Store.query("hrcs_tplvariableconfig", new QFilter("parentid", "=", 900L));
        // A plain child entity is stored with isentry 0, and saving it sets modelupgradflag 1 on
        // parent config 900.
        assertEquals("0", children.get(0).getString("isentry"));
        assertEquals("1", Store.load("hrcs_tplvariableconfig", 900L).getString("modelupgradflag"));
    }

    @Test
    void keywordMappingRowsComeFromTheTemplateWithMalformedOnesFlagged() {
        FormView view = Runner.open("hrcs_keywordmapping", OperationStatus.ADDNEW, null, new HashMap<>(Map.of("contempid", 801L,
                "formnumber", "hlcm_contractapplybase", "attamchmentPath", "tpl.docx", "isTempFile", false)));
        List<DynamicObject> rows = view.getModel().getEntryEntity("entryentity");
        // Rows come from the placeholders in tpl.docx, in document order. ${开始日期 lacks its closing
        // brace, so it is listed but disabled with isenablekeyword 0, and it is counted in the
        // error message as 1.
        assertEquals(List.of("${组织名称}", "${签约人}", "${岗位}", "${开始日期"), rows.stream().map(r -> r.getString("wordfield")).toList());
        assertEquals(List.of("1", "1", "1", "0"), rows.stream().map(r -> r.getString("isenablekeyword")).toList());
        assertTrue(Host.drainShown().contains("[hrcs_keywordmapping] error: 识别出1个格式错误的模板变量，请修改模板中的变量格式，如${员工姓名}。"));
    }

    @Test
    void theCustomKeyDialogOpensOverTheMappingAndItsKeyFillsTheRow() {
        FormView view = Runner.open("hrcs_keywordmapping", OperationStatus.ADDNEW, null, new HashMap<>(Map.of("contempid", 801L,
                "formnumber", "hlcm_contractapplybase", "attamchmentPath", "tpl.docx", "isTempFile", false)));
        // Row 1 is made current before customize, so the key the dialog returns fills that row and
        // marks it customized.
        view.getModel().setEntryCurrentRowIndex("entryentity", 1);
        view.invokeOperation("customize");
        FormView dialog = Host.top();
        assertEquals("hrcs_customizemp", dialog.getEntityId());
        // The dialog returns a JSON object holding customizeKey and is then closed, and only after
        // that is the parent's row checked.
        dialog.returnDataToParent(new JSONObject(Map.of("customizeKey", "signer_name")));
        dialog.close();
        assertEquals("signer_name", view.getModel().getValue("customizekey", 1));
        assertEquals("1", view.getModel().getValue("iscustomize", 1));
    }

    @Test
    void theMappingTestMatchesEnabledVariablesAndSavesThroughTheService() {
        // contempid opens as 0 and is set to 802 before savetest, so the saved mapping is keyed by
        // the model's value rather than by the open parameter.
        FormView view = Runner.open("kdtest_wordmappingtest", OperationStatus.ADDNEW, null, new HashMap<>(Map.of("contempid", 0,
                "formnumber", "hlcm_contractapplybase", "attamchmentPath", "tpl-ok.docx", "isTempFile", false)));
        view.getModel().setValue("contempid", 802L);
        view.invokeOperation("savetest");
        DynamicObject saved = Store.query("hrcs_keywordmapping", new QFilter("contempid", "=", 802L)).get(0);
        // tpl-ok.docx matches variables 701 and 702, and the saved mapping lists them in that
        // order.
        assertEquals(List.of(701L, 702L), saved.getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getDynamicObject("variableid").getLong("id")).toList());
    }

    @Test
    void theFieldListKeepsFieldsMatchingTheFastFilterAndRefusesAnEmptyPage() {
        EContEntityField name = new EContEntityField();
        name.setNumber("empname");
        name.setLocalName("员工姓名");
        EContEntityField org = new EContEntityField();
        org.setNumber("adminorg");
        org.setLocalName("行政组织");
        // The provider is built over two fields. Its QFilter list is changed in place, so adding
        // or replacing an entry changes what getData returns.
        EntityFieldMappingProvider provider = new EntityFieldMappingProvider(List.of(name, org), false, "adminorg");
        provider.getQFilters().add(new QFilter("name", "like", "组织"));
        // The name filter on 组织 matches 行政组织, so the first row returned is adminorg.
        assertEquals("adminorg", provider.getData(0, 10).get(0).getString("number"));
        provider.getQFilters().set(0, new QFilter("number", "like", "salary"));
        // No field matches salary, and getData throws KDBizException for the empty page instead of
        // returning an empty list.
        assertThrows(KDBizException.class, () -> provider.getData(0, 10));
    }

    /**
     * Seeds child config 910 before opening the tree, so the tree shows it under root 900.
     */
    private static FormView configTree() {
        storeChildConfig();
        return Runner.open("hrcs_tplvariableconfig", OperationStatus.ADDNEW, null, new HashMap<>(Map.of("mappingEntity", MAPPING)));
    }

    /**
     * Builds config 910, named adminorg, under parent 900. It joins the contract entity to
     * haos_adminorghr by the parent's adminorg field and the child's id, and it is stored as a
     * non-entry child.
     */
    private static void storeChildConfig() {
        DynamicObject child = Store.typeOf("hrcs_tplvariableconfig").createInstance();
        child.set("id", 910L);
        child.set("number", "adminorg");
        child.set("parententity", Store.load("bos_entityobject", "hlcm_contractapplybase"));
        child.set("sonentity", Store.load("bos_entityobject", "haos_adminorghr"));
        child.set("mainentity", "hlcm_contractapplybase");
        child.set("parentid", 900L);
        child.set("isentry", "0");
        DynamicObject relation = child.getDynamicObjectCollection("entryentity").addNew();
        relation.set("parentfield", "adminorg");
        relation.set("sonfield", "id");
        Store.save(child);
    }

    @Test
    void aConfigPickedInTheTreeIsEditedAndSavedWithItsFilter() {
        FormView view = configTree();
        // The click payload names the node key and its parent. Clicking 910 loads its relation
        // rows, where the parent field shows by its display name.
        view.customEvent("fieldmptreeap", "treeNodeClick", "{\"key\": \"910\", \"parentId\": \"900\"}");
        assertEquals("行政组织", view.getModel().getValue("parentfieldname", 0));
        view.invokeOperation("modifyentity");
        FilterGrid grid = view.getControl("filtergridap");
        grid.SetValue(JSON.parseObject("{\"filterRow\": [{\"fieldName\": \"number\", \"compareType\": \"=\", \"value\": [{\"value\": \"ORG01\"}]}]}",
                FilterCondition.class));
        assertTrue(view.invokeOperation("save").isSuccess());
        assertTrue(Store.load("hrcs_tplvariableconfig", 910L).getString("rule").contains("ORG01"));
        // Saving the edited child writes the filter into its rule and sets modelupgradflag 1 on
        // root 900.
        assertEquals("1", Store.load("hrcs_tplvariableconfig", 900L).getString("modelupgradflag"));
    }

    @Test
    void aChildEntityAddedInTheTreeGetsAConfigPerEntryAndIsFocused() {
        // Registers hrcs_taskconfig as an entity object row and in t_meta_entitydesign before the
        // tree opens.
        DynamicObject entity = Store.typeOf("bos_entityobject").createInstance();
        entity.set("id", "hrcs_taskconfig");
        entity.set("number", "hrcs_taskconfig");
        entity.set("name", "操作任务数据源配置");
        Store.save(entity);
        kd.bos.host.Db.run("insert into t_meta_entitydesign (fid, fnumber) values ('3TASK', 'hrcs_taskconfig')");
        FormView view = configTree();
        view.customEvent("fieldmptreeap", "treeNodeClick", "{\"key\": \"900\", \"parentId\": \"0\"}");
        view.invokeOperation("addentity");
        FormView dialog = Host.top();
        dialog.getModel().setValue("sonentity", "hrcs_taskconfig");
        dialog.getModel().setValue("number", "taskcfg");
        int row = dialog.getModel().createNewEntryRow("entryentity");
        dialog.getModel().setValue("parentfield", "billno", row);
        dialog.getModel().setValue("sonfield", "number", row);
        assertTrue(dialog.invokeOperation("save").isSuccess());
        dialog.close();
        Object id = Store.query("hrcs_tplvariableconfig", new QFilter("number", "=", "taskcfg")).get(0).getPkValue();
        // The new config taskcfg gets one child config for each entry of hrcs_taskconfig, here
        // entryentity and excludeentryentity, and each child has taskcfg's id as parentid.
        assertEquals(List.of("hrcs_taskconfig.entryentity", "hrcs_taskconfig.excludeentryentity"),
                Store.query("hrcs_tplvariableconfig", new QFilter("parentid", "=", id)).stream().map(r -> r.getString("entrynumber")).sorted().toList());
        // Once the dialog closes, the tree's description ends by focusing the new config's id.
        assertTrue(((kd.bos.form.control.TreeView) view.getControl("treeviewap")).describe().endsWith("focus " + id));
    }

    @Test
    void theTreeSearchTellsWhenNothingMatchesAndThePresetRootStays() {
        FormView view = configTree();
        Host.drainShown();
        ((kd.bos.form.control.Search) view.getControl("searchap")).fireSearch("人事");
        // The search for 人事 finds nothing and shows a tip, and the root is then selected for the
        // delete attempt.
        view.customEvent("fieldmptreeap", "treeNodeClick", "{\"key\": \"900\", \"parentId\": \"0\"}");
        view.getModel().setValue("issyspreset", Boolean.TRUE);
        // With issyspreset set on the selected root, deleteentity fails with the preset tip.
        // Nothing is drained in between, so both tips are in the list.
        assertFalse(view.invokeOperation("deleteentity").isSuccess());
        List<String> shown = Host.drainShown();
        assertTrue(shown.contains("[hrcs_tplvariableconfig] tip: 搜索不到符合条件的数据。"), shown.toString());
        assertTrue(shown.contains("[hrcs_tplvariableconfig] tip: 不可删除系统预置数据"), shown.toString());
    }

    @Test
    void theFieldPickerListsTheTemplatesEntitiesAndReturnsTheChosenField() {
        ListView parent = list();
        // The picker gets formNumberList and contempid 803, and clicking haos_adminorghr in its
        // tree fills the entry with that entity's fields.
        FormView view = Runner.open("hrcs_entityfieldmpf7", OperationStatus.ADDNEW, null, new HashMap<>(Map.of(
                "formNumberList", MAPPING, "contempid", 803L)), parent);
        ((kd.bos.form.control.TreeView) view.getControl("treeview")).fireNodeClick("haos_adminorghr");
        List<DynamicObject> rows = view.getModel().getEntryEntity("entryentity");
        // Finds the row whose number is number and selects it as the only row and the focused row.
        int row = rows.indexOf(rows.stream().filter(r -> "number".equals(r.getString("number"))).findFirst().orElseThrow());
        ((kd.bos.form.control.EntryGrid) view.getControl("entryentity")).selectRows(new int[] {row}, row);
        view.invokeOperation("returndata");
        // returndata writes the chosen field and the tree node number into the parent list's
        // custom parameters.
        Map<String, Object> returned = parent.getFormShowParameter().getCustomParams();
        assertEquals("number", returned.get("entityfield"));
        assertEquals("haos_adminorghr", returned.get("treeNodeNumber"));
    }

    @Test
    void okOnTheFieldListReturnsTheSelectedRowsAsADoubleClickDoes() {
        ListView view = Runner.openList("hrcs_entityfieldmp", new HashMap<>(Map.of("formNumberList", MAPPING,
                "relateentityid", "900", "entityfield", "empname")));
        // The first row's primary key is selected. OK then closes the list and returns
        // selectedRowCol, whose primary keys must equal that selection.
        Object field = view.getRows().get(0).getPkValue();
        view.select(List.of(field));
        view.click("btnok");
        view.close();
        Map<?, ?> returned = (Map<?, ?>) view.getReturnData();
        assertEquals(List.of(field), List.of(((kd.bos.entity.datamodel.ListSelectedRowCollection) returned.get("selectedRowCol")).getPrimaryKeyValues()));
    }

    @Test
    void theFieldListsAddLinkOpensTheConfigTreeAndItsCloseRebuildsTheListsTree() {
        ListView list = Runner.openList("hrcs_entityfieldmp", new HashMap<>(Map.of("formNumberList", MAPPING,
                "relateentityid", "900", "entityfield", "empname")));
        // The toadd link opens the config tree and passes on the list's formNumberList.
        list.click("toadd");
        FormView dialog = Host.top();
        assertEquals("hrcs_tplvariableconfig", dialog.getEntityId());
        assertEquals(MAPPING, dialog.getFormShowParameter().getCustomParam("formNumberList"));
        // Config 910 is stored while the dialog is open. Closing the dialog rebuilds the list's
        // tree, which then contains node 910 with its alias.
        storeChildConfig();
        dialog.close();
        String tree = ((kd.bos.form.control.TreeView) list.getControl("treeview")).describe();
        assertTrue(tree.contains("910 \"行政组织\""), tree);
    }

    @Test
    void theFieldListShowsTheFieldsOfTheClickedConfigWithTheirLongNames() {
        configTree();
        ListView view = Runner.openList("hrcs_entityfieldmp", new HashMap<>(Map.of("formNumberList", MAPPING,
                "relateentityid", "900", "entityfield", "empname")));
        // Before any click, the list shows the root's fields with the entity alias as entityname.
        assertTrue(String.join("\n", view.describe()).contains("number=empname, name=员工姓名, entityname=合同申请"));
        ((kd.bos.form.control.TreeView) view.getControl("treeview")).fireNodeClick("910");
        String rows = String.join("\n", view.describe());
        // After 910 is clicked, the rows carry the child's entity number and a long name that
        // joins the parent alias and the child alias.
        assertTrue(rows.contains("\"entityNumber\":\"haos_adminorghr\""), rows);
        assertTrue(rows.contains("\"entityLongName\":\"合同申请.行政组织\""), rows);
    }
}
