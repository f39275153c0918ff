/*
 * Drives the dynamic-permission data source form as a new bill DS09 on the DynaTestData session.
 * The person entry is filled through pickers that open as lists on top of the host. The third part
 * of a picked id becomes the row's entity type, or none when that part is false. The class and
 * type columns then rewrite the row's property key. Changing the entity asks whether to clear the
 * rows. Saving validates the rows, then confirms disabling the enabled source of the same entity.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import static kd.hr.hrcs.formplugin.web.perm.dyna.DynaTestData.enable;
import static kd.hr.hrcs.formplugin.web.perm.dyna.DynaTestData.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The dynamic-permission data source form (hrcs_dynadatasource). */
class DynaDatasourceEditTest {

    private FormView view;
    private IDataModel model;

    @BeforeEach
    void open() {
        DynaTestData.load();
        view = Runner.open("hrcs_dynadatasource", OperationStatus.ADDNEW, null, null);
        model = view.getModel();
        model.setValue("number", "DS09");
        model.setValue("name", "任职经历数据源九");
    }

    /**
     * Selects the given ids in the list on top of the host and closes it, which hands the
     * selection back to the form that opened the list.
     */
    private void pick(String... ids) {
        ((ListView) Host.top()).select(List.of((Object[]) ids));
        Host.top().close();
    }

    private DynamicObject person(int row) {
        return model.getEntryEntity("personentry").get(row);
    }

    @Test
    void personPickersFillTheRowsAndTheTypeRulesSetTheProperty() {
        // The person picker refuses to open until an entity is chosen.
        view.itemClick("personadd");
        assertTrue(shown("请先选择业务对象"));
        model.setValue("entitytype", "hrpi_empposorgrel");
        view.itemClick("personadd");
        // For hrpi_empposorgrel, the picker offers only properties whose base data type is
        // hrpi_person.
        assertTrue(shown("targetBdTypes=[hrpi_person]"));
        pick("person||任职人员||hrpi_person");
        assertEquals("hrpi_person", person(0).getString("person_propentitytype"));
        view.focusRow("person_propkey", 0);
        // Clicking the property cell of row 0 opens the picker for that row.
        view.click("person_propkey", 0);
        pick("status||状态||false");
        assertEquals("status", person(0).getString("person_propkey"));
        // The picked id ends in false, so the entity type set by the earlier pick is cleared.
        assertNull(person(0).getString("person_propentitytype"));
        view.focusRow("personclass", 0);
        // Class 2 clears the property key, and type 4 then sets it to TYPE_DEPEMP.
        model.setValue("personclass", "2", 0);
        assertNull(person(0).getString("person_propkey"));
        model.setValue("persontype", "4", 0);
        assertEquals("TYPE_DEPEMP", person(0).getString("person_propkey"));
    }

    @Test
    void changingTheEntityAsksAndClearsOrRestores() {
        model.setValue("entitytype", "hrpi_empposorgrel");
        view.itemClick("personadd");
        pick("person||任职人员||hrpi_person");
        model.setValue("entitytype", "hrpi_empentrel");
        // Cancel restores the previous entity and keeps the rows, while Yes on the second change
        // clears the person rows.
        view.answer(MessageBoxResult.Cancel);
        assertEquals("hrpi_empposorgrel", model.getDataEntity().getString("entitytype.id"));
        model.setValue("entitytype", "hrpi_empentrel");
        view.answer(MessageBoxResult.Yes);
        assertTrue(model.getEntryEntity("personentry").isEmpty());
    }

    @Test
    void saveChecksTheRowsThenConfirmsAndDisablesTheEnabledSourceOfTheEntity() {
        model.setValue("entitytype", "hrpi_empposorgrel");
        view.itemClick("personadd");
        pick("person||任职人员||hrpi_person");
        view.itemClick("bar_save");
        // The new row has no class or type and there is no parameter row yet, so save refuses.
        assertTrue(shown("请按要求填写“分类”、“人员类型”；人员属性与规则参数映射关系不能为空。"));
        model.setValue("personclass", "1", 0);
        model.setValue("person_propkey", "person", 0);
        model.setValue("person_propname", "任职人员", 0);
        model.setValue("persontype", "1", 0);
        // Adds the parameter mapping that binds rule parameter 711 to adminorg.
        int row = model.createNewEntryRow("paramentry");
        model.setValue("ruleparam", 711L, row);
        model.setValue("param_propkey", "adminorg", row);
        view.itemClick("bar_save");
        // Source 701 is enabled for the same entity, so save asks first; after Yes, 701 is
        // disabled and DS09 is stored once.
        assertTrue(shown("已有相同的业务对象数据源，保存后自动启用"));
        view.answer(MessageBoxResult.Yes);
        assertTrue(shown("动态权限数据源[任职经历]保存成功"));
        assertEquals("0", enable(701));
        assertEquals(1, Store.query("hrcs_dynadatasource", new QFilter("number", "=", "DS09")).size());
    }

    @Test
    void presetSourceOpensInViewWithoutItsToolbarsAndTheInitTagHidesThePersons() {
        // Preset source 702, opened for editing, is switched to view status.
        FormView preset = Runner.open("hrcs_dynadatasource", OperationStatus.EDIT, 702L, null);
        assertTrue(shown("bill status VIEW"));
        assertEquals(OperationStatus.VIEW, preset.getFormShowParameter().getStatus());
        // Choosing the init-tag entity on the form opened before the test hides both person
        // panels.
        model.setValue("entitytype", "hrcs_dynadsinittag");
        assertTrue(view.describe().stream().anyMatch(line -> line.contains("hidden: flexpanelap, flexpanelap2")));
    }
}
