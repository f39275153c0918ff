/*
 * Tests the label object configuration hrcs_lblobjconfig for object 6001, the label API test form
 * hrcs_labelapitest and the value-rule page hrcs_labelvaluefunc. All run against the session read
 * from label-config.json before each test. Dimensions and display fields are added by operations
 * that open a list picker on top. The pick helper invokes one, selects rows by pk and closes the
 * picker, and the chosen fields appear as entry rows once it closes. The configuration tests
 * depend on the object's manual strategy ST009, which forces manual labelling and guards a
 * condition dimension. The API form tests save manual labels, replace them and run the other
 * queries.
 */
package kd.hr.hrcs.formplugin.web.label;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The label object configuration with its dimension picker, the API test form, the value-rule page (examples/label-config.json). */
class LabelConfigTest {

    /**
     * Primary keys of field rows offered by the dimension pickers. LEAVEDATE is the field that
     * becomes condition row leavedate.
     */
    private static final long LEAVEDATE = 1661733605L;
    private static final long PERSON_NUMBER = -1066820282L;
    private static final long PERSON_NAME = 177641416L;

    @BeforeEach
    void load() throws Exception {
        // The path is resolved against the working directory, so the tests expect an examples
        // directory beside the module.
        Runner.load(JSON.parseObject(new String(Files.readAllBytes(Paths.get("../examples/label-config.json")), StandardCharsets.UTF_8)));
    }

    private static FormView newConfig() {
        // Each call opens a new ADDNEW view for labelObjectId 6001.
        return Runner.open("hrcs_lblobjconfig", OperationStatus.ADDNEW, null, Map.of("labelObjectId", 6001L));
    }

    /** Opens the picker of the operation, picks the rows and closes it. */
    private static void pick(FormView config, String operation, Long... ids) {
        config.invokeOperation(operation);
        // The picker is whatever view is on top after the operation, so the operation must open
        // one. List.of rejects null, so a null id throws here.
        ListView picker = (ListView) Host.top();
        picker.select(List.of((Object[]) ids));
        picker.close();
    }

    private static List<Object> column(FormView view, String entry, String field) {
        // row.get returns raw values, so the lists hold strings or longs as each field stores
        // them.
        return view.getModel().getEntryEntity(entry).stream().map(row -> row.get(field)).collect(Collectors.toList());
    }

    @Test
    void aNewConfigurationTakesPickedDimensionsAndSaves() {
        FormView config = newConfig();
        // A new config starts with the two default display rows LabelResult and LabelTime.
        assertEquals(List.of("LabelResult", "LabelTime"), column(config, "displayentryentity", "displayfieldnumber"));
        config.invokeOperation("addruledim");
        // Rule dimensions are base data, date, combo and boolean fields of all entities.
        List<Object> offered = ((ListView) Host.top()).getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        // The rule picker offers exactly these three fields in this order, with LEAVEDATE last.
        assertEquals(List.of(853140052L, 895332585L, LEAVEDATE), offered);
        ((ListView) Host.top()).select(List.of(LEAVEDATE));
        Host.top().close();
        // Picking LEAVEDATE adds a condition row keyed leavedate whose entity name comes from the
        // field's entity.
        assertEquals(List.of("leavedate"), column(config, "conditionentryentity", "rulefieldnumber"));
        assertEquals("员工", config.getModel().getEntryEntity("conditionentryentity").get(0).getString("ruleentityname"));
        // The object has a manual strategy: manual labelling with a manual field of the main entity.
        config.getModel().setValue("manuallabel", true);
        // manuallabel is ticked first; with it unticked, save reports the ST009 tip, as
        // saveAndDeleteChecks shows.
        pick(config, "addmanualdim", LEAVEDATE);
        pick(config, "adddisplay", LEAVEDATE);
        Host.drainShown();
        config.invokeOperation("save");
        // After draining the earlier messages, save reports done, and record 6001 is stored with
        // the leavedate manual row.
        assertTrue(Host.drainShown().contains("[hrcs_lblobjconfig] operation save done"));
        assertEquals("leavedate", Store.load("hrcs_lblobjconfig", 6001L).getDynamicObjectCollection("manualentryentity").get(0).getString("manualfieldnumber"));
    }

    @Test
    void aTreeNodeShowsItsEntitysDimensions() {
        FormView config = newConfig();
        config.invokeOperation("addmanualdim");
        ListView picker = (ListView) Host.top();
        ((TreeView) picker.getControl("treeview")).fireNodeClick("人员");
        // Manual dimensions also take text fields, the multi-language name among them.
        assertEquals(List.of(PERSON_NUMBER, PERSON_NAME), picker.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    @Test
    void saveAndDeleteChecks() {
        FormView config = newConfig();
        Host.drainShown();
        config.invokeOperation("save");
        // Saving with no rule dimension is refused with the tip that asks for a rule-range
        // dimension.
        assertTrue(Host.drainShown().contains("[hrcs_lblobjconfig] tip: 请选择规则打标范围圈定维度字段。"));
        pick(config, "addruledim", 895332585L);
        pick(config, "adddisplay", PERSON_NUMBER);
        Host.drainShown();
        config.invokeOperation("save");
        List<String> shown = Host.drainShown();
        // manuallabel is still unticked and the only added display field is not of the main
        // entity, so one save reports both tips.
        assertTrue(shown.contains("[hrcs_lblobjconfig] tip: 在命中结果查看页显示配置中，请至少选择一个\"员工\"主实体的字段。"));
        // The object has the manual strategy ST009, so manual labelling must stay ticked.
        assertTrue(shown.contains("[hrcs_lblobjconfig] tip: 该打标对象上已存在手动打标策略“ST009”，不允许取消勾选“手动打标”。"));
        config.getModel().setValue("manuallabel", true);
        // Ticking manuallabel inserts LabelPerson after the two defaults, ahead of the picked
        // number field.
        assertEquals(List.of("LabelResult", "LabelTime", "LabelPerson", "number"), column(config, "displayentryentity", "displayfieldnumber"));
        ((EntryGrid) config.getControl("displayentryentity")).selectRows(new int[]{0}, 0);
        // Row 0 is the default LabelResult, whose deletion is refused.
        config.invokeOperation("deleteentry");
        ((EntryGrid) config.getControl("conditionentryentity")).selectRows(new int[]{0}, 0);
        // The condition row is refused too, because ST009's filter uses that dimension.
        config.invokeOperation("deleteentry");
        shown = Host.drainShown();
        assertTrue(shown.contains("[hrcs_lblobjconfig] tip: 默认展示字段\"标签结果\"不允许删除。"));
        // The strategy filter of ST009 limits iscurrentversion.
        assertTrue(shown.contains("[hrcs_lblobjconfig] tip: iscurrentversion：已在打标策略\"ST009\"中设置了此维度的打标范围，不允许删除。"));
        // Both refusals leave their entries at four and one rows.
        assertEquals(4, config.getModel().getEntryEntity("displayentryentity").size());
        assertEquals(1, config.getModel().getEntryEntity("conditionentryentity").size());
        // Unticking manuallabel removes LabelPerson again and keeps the picked field.
        config.getModel().setValue("manuallabel", false);
        assertEquals(List.of("LabelResult", "LabelTime", "number"), column(config, "displayentryentity", "displayfieldnumber"));
    }

    @Test
    void manualLabelsAreSavedAndReadBack() {
        FormView view = Runner.open("hrcs_labelapitest", OperationStatus.ADDNEW, null, Map.of());
        view.getModel().setValue("labelscene", 1401L);
        view.getModel().setValue("labelvalues", List.of(1202L), 0);
        // The first save stores value 1202 for biz id 601 under scene 1401, and the second adds
        // 1201. Without isreplace both values stay.
        view.getModel().setValue("bizid", "601");
        view.click("buttonsavelabel");
        view.getModel().setValue("labelvalues", List.of(1201L), 0);
        view.click("buttonsavelabel");
        view.getModel().setValue("labelobject", 6001L);
        view.getModel().setValue("labeldyn", 1101L);
        // The search reads labels of object 6001 and label 1101 and writes them to apiresult,
        // where from=HAND marks them as manual.
        view.click("buttonsearchlabel");
        String result = view.getModel().getValue("apiresult").toString();
        assertTrue(result.contains("labelValueId=1202") && result.contains("labelValueId=1201") && result.contains("from=HAND"), result);
        // Replacing keeps only the values given now.
        view.getModel().setValue("isreplace", true);
        // The replacing save keeps only value 1201, which is still in row 0.
        view.click("buttonsavelabel");
        view.click("buttonsearchlabel");
        result = view.getModel().getValue("apiresult").toString();
        assertTrue(result.contains("labelValueId=1201") && !result.contains("labelValueId=1202"), result);
    }

    @Test
    void theApiTestFormsOtherQueries() {
        FormView view = Runner.open("hrcs_labelapitest", OperationStatus.ADDNEW, null, Map.of());
        Host.drainShown();
        // The scene query and the label search each check their inputs first and show a tip
        // instead of querying.
        view.click("buttonlabenscene");
        assertTrue(Host.drainShown().contains("[hrcs_labelapitest] tip: please select label scene first."));
        view.click("buttonsearchlabel");
        assertTrue(Host.drainShown().contains("[hrcs_labelapitest] tip: please select label object and label first."));
        view.getModel().setValue("entitynumber", "hrpi_employee");
        view.click("buttonsearchlabelobj");
        // Searching label objects by entity number lists object 6001 as a map of id, number and
        // name.
        assertEquals("[{id=6001, number=LO001, name=员工}]", view.getModel().getValue("apiresult"));
        view.getModel().setValue("labelscene", 1401L);
        view.click("buttonlabenscene");
        // With a scene set, the scene query writes the scene as JSON that starts with its number
        // SC001.
        assertTrue(view.getModel().getValue("apiresult").toString().startsWith("{\"sceneNumber\":\"SC001\""));
    }

    @Test
    void theLabelObjectPickerOffersPublishedObjectsOnly() {
        FormView view = Runner.open("hrcs_labelapitest", OperationStatus.ADDNEW, null, Map.of());
        Host.drainShown();
        view.selectF7("labelobject", -1, null);
        // The labelobject F7 filters on publishstatus = '1' and offers only 6001.
        assertTrue(Host.drainShown().contains("[hrcs_labelapitest] selection list hrcs_labelobject [publishstatus = '1'] offers [6001(LO001)]"));
    }

    @Test
    void theValueRulePageOffersTheObjectsFields() {
        Host.drainShown();
        // Given object, scene and expression, the page configures its function editor with fields
        // under pl-prefixed keys and shows the expression again.
        Runner.open("hrcs_labelvaluefunc", OperationStatus.ADDNEW, null, Map.of("labelobject", 6001L, "scene", 1401L, "expression", "pl9001 != null"));
        assertTrue(Host.drainShown().contains("[hrcs_labelvaluefunc] functionconfigflax: function editor of ReportFunctionExecuteService, "
                + "fields [pl9001 离职日期, pl9002 当前版本, pl9003 工号], expression pl9001 != null"));
    }
}
