/*
 * Tests several label screens against the data in label-screens.json, which @BeforeEach loads
 * before each test. These are the disable dialog, the field-type assignment form, the entity
 * relation dialog, the tip helper called by name, and the label object relation list. Most tests
 * drain Host's shown messages right after opening a view. That way the following contains() checks
 * see only what the operation under test produced.
 */
package kd.hr.hrcs.formplugin.web.label;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The disable dialog and the field-type assignment (examples/label-screens.json). */
class LabelScreensTest {

    @BeforeEach
    void load() throws Exception {
        Runner.load(JSON.parseObject(new String(Files.readAllBytes(Paths.get("../examples/label-screens.json")), StandardCharsets.UTF_8)));
    }

    /**
     * Reads a strategy's enable flag as stored, "1" for enabled and "0" for disabled.
     */
    private static String enable(long strategyId) {
        return Store.load("hrcs_lblstrategy", strategyId).getString("enable");
    }

    @Test
    void confirmingTheDialogDisablesTheObjectsStrategies() {
        // The ids are passed as a JSON array string. Type "labelobj" makes them label object ids,
        // and 6001 owns strategy 1301.
        FormView dialog = Runner.open("hrcs_labeldialogshow", OperationStatus.ADDNEW, null, Map.of("type", "labelobj", "ids", "[6001]"));
        Host.drainShown();
        // "enter" confirms the dialog; the dialog then returns true to its caller and applies the
        // disable.
        dialog.invokeOperation("enter");
        assertTrue(Host.drainShown().contains("[hrcs_labeldialogshow] returns true"));
        // Only the strategies of object 6001 are disabled; 1302 and 1303 belong to 6002.
        assertEquals(List.of("0", "1", "1"), List.of(enable(1301L), enable(1302L), enable(1303L)));
    }

    @Test
    void closingTheDialogChangesNothing() {
        // Here the dialog is opened for label 1101. Closing returns false, and strategy 1301 keeps
        // enable "1".
        FormView dialog = Runner.open("hrcs_labeldialogshow", OperationStatus.ADDNEW, null, Map.of("type", "label", "ids", "[1101]"));
        Host.drainShown();
        dialog.invokeOperation("close");
        assertTrue(Host.drainShown().contains("[hrcs_labeldialogshow] returns false"));
        assertEquals("1", enable(1301L));
    }

    @Test
    void fieldsGetTheSelectedType() {
        FormView view = Runner.open("hrcs_lblfieldtypeassign", OperationStatus.ADDNEW, null,
                Map.of("label_object_id", "6001", "field_id_list", List.of(9001L, 9002L)));
        Host.drainShown();
        // No entry row is selected yet, so the save shows a tip and changes nothing.
        view.invokeOperation("save");
        assertTrue(Host.drainShown().contains("[hrcs_lblfieldtypeassign] tip: 未选中所属归类"));
        view.getControl("entryentity");
        ((kd.bos.form.control.EntryGrid) view.getControl("entryentity")).selectRows(new int[]{1}, 1);
        view.invokeOperation("save");
        assertEquals(8101L, Store.load("hrcs_lblobjectfield", 9001L).getLong("fieldtypeid.id"));
        // The save also stamps a modifier on the fields, user 1001.
        assertEquals(1001L, Store.load("hrcs_lblobjectfield", 9002L).getLong("modifier.id"));
        assertEquals(0L, Store.load("hrcs_lblobjectfield", 9003L).getLong("fieldtypeid.id"));
    }

    @Test
    void withoutTypesTheSaveButtonIsHidden() {
        FormView view = Runner.open("hrcs_lblfieldtypeassign", OperationStatus.ADDNEW, null,
                Map.of("label_object_id", "6002", "field_id_list", List.of()));
        assertTrue(view.describe().contains("  hidden: bar_save"));
    }

    @Test
    void aOneToManyRelationNeedsADisplayNameOfItsOwn() {
        FormView parent = Runner.open("hrcs_lblfieldtypeassign", OperationStatus.ADDNEW, null, Map.of("label_object_id", "6001"));
        // The same map is passed as entityName and oriEntityName. Alias hrpi_personδ1 already
        // carries the display name 任职人员, so giving hrpi_person that name clashes.
        String names = "{\"hrpi_employee\": \"员工\", \"hrpi_person\": \"人员\", \"hrpi_personδ1\": \"任职人员\"}";
        FormView relation = Runner.open("hrcs_lblsetentityrelation", OperationStatus.ADDNEW, null, Map.of("relation",
                "{\"joinEntityAlias\": \"hrpi_person\", \"relationType\": \"1\"}", "entityName", names, "oriEntityName", names), parent);
        // Switches the relation from type "1" to "2", the one-to-many case named in the test,
        // which needs a display name of its own.
        relation.getModel().setValue("relationtype", "2");
        relation.getModel().setValue("displayname", "任职人员");
        Host.drainShown();
        // With the clashing name, "ok" shows the duplicate-name tip and returns nothing.
        relation.invokeOperation("ok");
        assertTrue(Host.drainShown().contains("[hrcs_lblsetentityrelation] tip: 关联对象显示名称重复，请修改。"));
        relation.getModel().setValue("displayname", "人员任职");
        relation.invokeOperation("ok");
        // The returned relation JSON carries the new type and the display name under zh_CN.
        assertTrue(Host.drainShown().get(0).contains("\"relationType\":\"2\",\"displayName\":{\"zh_CN\":\"人员任职\"}"));
        // On success the dialog also writes the new name into the parent's cached entityName map,
        // under the alias hrpi_person.
        assertEquals("人员任职", JSON.parseObject(parent.getPageCache().get("entityName")).getString("hrpi_person"));
    }

    @Test
    void tipsNameTheStrategiesUsingFieldsThatAreNoLongerSelected() {
        // Runner.call invokes the helper by its class and method name with the JSON array as
        // arguments. These are two hrcs_labelparam references, an empty list, label object 6001,
        // false and an empty map.
        Object tips = Runner.call("kd.hr.hrcs.formplugin.web.label.util.LabelObjectTipUtil.getTips", JSON.parseArray(
                "[[{\"entity\": \"hrcs_labelparam\", \"pk\": 1351}, {\"entity\": \"hrcs_labelparam\", \"pk\": 1352}], [], 6001, false, {}]"));
        // One tip for each param. Param 1351 is referenced by a label, named as such. Param 1352
        // is referenced by a strategy, named by its number.
        assertEquals(List.of("\"员工\"业务对象中的\"离职日期\"字段已被\"在职状态\"标签引用，不允许删除此对象。",
                "\"人员\"业务对象中的\"工号\"字段已被\"ST001\"打标策略引用，不允许删除此对象。"), tips);
    }

    @Test
    void tipsNameEveryStrategyOfTheLabel() {
        // Adds a second strategy, ST004, on the same object 6001 and label 1101. The tip for param
        // 1352 then quotes both strategy numbers, joined by a comma.
        Store.save(kd.bos.host.Rows.fromJson(Store.typeOf("hrcs_lblstrategy"), JSON.parseObject(
                "{\"id\": 1304, \"number\": \"ST004\", \"labelobject\": 6001, \"label\": 1101}")));
        Object tips = Runner.call("kd.hr.hrcs.formplugin.web.label.util.LabelObjectTipUtil.getTips", JSON.parseArray(
                "[[{\"entity\": \"hrcs_labelparam\", \"pk\": 1352}], [], 6001, false, {}]"));
        assertEquals(List.of("\"人员\"业务对象中的\"工号\"字段已被\"ST001\",\"ST004\"打标策略引用，不允许删除此对象。"), tips);
    }

    @Test
    void relationListShowsLabelValuesEditsOneIndexAndOpensTheLabel() {
        kd.bos.mvc.list.ListView list = Runner.openList("hrcs_labelobjectrel", null);
        // The first row's labelvalue lists the label's values joined by a comma.
        assertEquals("在职,已离职", list.getRows().get(0).getString("labelvalue"));
        Host.drainShown();
        // With nothing selected the edit is refused with a tip. Two selected rows are refused too,
        // because only one index can be edited at a time.
        list.itemClick("bar_editindex");
        assertEquals(List.of("[hrcs_labelobjectrel] tip: 请先勾选需要修改的关联项"), Host.drainShown());
        list.select(List.of(1501L, 1502L));
        list.itemClick("bar_editindex");
        assertEquals(List.of("[hrcs_labelobjectrel] tip: 一次只能修改一个关联项的排序号"), Host.drainShown());
        list.select(List.of(1501L));
        list.itemClick("bar_editindex");
        // With exactly one row selected, the edit form for relation 1501 opens on top.
        assertEquals(1501L, ((Number) Host.top().getModel().getValue("id")).longValue());
        Host.top().close();
        // Closing the edit form runs a refresh on the list.
        assertTrue(Host.drainShown().contains("[hrcs_labelobjectrel] operation refresh done"));
        // The link on row 0's label number opens label 1101 in its own hrcs_label form.
        list.hyperLinkClick("label_number", 0);
        assertEquals("hrcs_label", Host.top().getEntityId());
        assertEquals(1101L, ((Number) Host.top().getModel().getValue("id")).longValue());
    }
}
