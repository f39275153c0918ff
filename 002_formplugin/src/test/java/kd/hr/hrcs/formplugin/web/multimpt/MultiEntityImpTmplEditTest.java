/*
 * Tests the multi-entity import/export template form over multimpt.json. open starts an import
 * template on main template 902 with one associated row, and selects that row. One test picks two
 * associated templates, sets a relation property and unique fields through tree pickers that
 * return values to the form, and saves. Another checks refusals for two templates over one entity
 * and for nested entries. A third checks the export-only rules on save.
 */
package kd.hr.hrcs.formplugin.web.multimpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.Test;

/** The templates are those of examples/multimpt.json. */
class MultiEntityImpTmplEditTest {

    private static FormView open() throws IOException {
        JSONObject session = JSON.parseObject(new String(Files.readAllBytes(Paths.get("../examples/multimpt.json")), StandardCharsets.UTF_8));
        session.remove("steps");
        Runner.load(session);
        FormView view = Runner.open("hrcs_multientityimptmpl", OperationStatus.ADDNEW, null, null);
        view.getModel().setValue("tmpltype", "IMPT");
        view.selectF7("mainentitytmpl", -1, List.of(902L));
        // newentry adds row 0, which is selected so a picker with row index 0 fills it.
        view.invokeOperation("newentry");
        ((EntryGrid) view.getControl("assocentitytmplentry")).selectRows(new int[] {0}, 0);
        Host.drainShown();
        return view;
    }

    @Test
    void aTemplateJoinsItsEntitiesThroughTheChosenFields() throws IOException {
        FormView view = open();
        // Picking two templates for row 0 yields two rows: the second pick fills a new row.
        view.selectF7("assocentitytmpl", 0, List.of(901L, 905L));
        assertEquals(2, view.getModel().getEntryEntity("assocentitytmplentry").size());
        ((EntryGrid) view.getControl("assocentitytmplentry")).selectRows(new int[] {1}, 1);
        view.click("relationrightprop", 1);
        String tree = Host.top().getFormShowParameter().getCustomParam("treenodes");
        // The relation picker's tree, passed as the treenodes parameter, offers hrpi_employee and
        // hrpi_person but not hrpi_empposorgrel.
        assertTrue(tree.contains("\"id\":\"hrpi_employee\"") && tree.contains("\"id\":\"hrpi_person\"") && !tree.contains("hrpi_empposorgrel"));
        Host.top().returnDataToParent("hrpi_employee.person.number");
        Host.top().close();
        // The returned path fills row 1 without adding a row.
        assertEquals(2, view.getModel().getEntryEntity("assocentitytmplentry").size());
        assertEquals("hrpi_employee.person.number", view.getModel().getValue("relationrightprop", 1));

        ((EntryGrid) view.getControl("assocentitytmplentry")).selectRows(new int[] {0}, 0);
        view.click("entityuniquename", 0);
        assertTrue(Host.top().getFormShowParameter().<String>getCustomParam("treenodes").contains("\"id\":\"name\""));
        // The unique-field picker returns comma-wrapped ids with their names, and the ids are
        // stored in entityuniqueval.
        Host.top().returnDataToParent(new java.util.HashMap<>(java.util.Map.of("currNodeIds", ",number,", "currNodeNames", "number；")));
        Host.top().close();
        assertEquals(",number,", view.getModel().getValue("entityuniqueval", 0));
        view.itemClick("bar_save");
        assertTrue(Host.drainShown().stream().anyMatch(line -> line.endsWith("operation save done")));
    }

    @Test
    void templatesOfOneBusinessObjectAndNestedEntriesAreRefused() throws IOException {
        FormView view = open();
        view.selectF7("assocentitytmpl", 0, List.of(901L, 904L, 903L));
        // 904 uses the same entity as 901, which is already chosen, so it is refused.
        assertTrue(Host.drainShown().contains("[hrcs_multientityimptmpl] error: 关联实体模板[904(T_PERSON2)]选择失败，已经选择了模板[904(T_PERSON2)]关联的实体相同的模板数据[901(T_PERSON)]"));
        view.itemClick("bar_save");
        // Saving is refused because a chosen template has several or nested entries.
        assertTrue(Host.drainShown().contains("[hrcs_multientityimptmpl] tip: 不支持多个单据体或者多层单据体的引入引出,请修改模板:任职多层引入模板!"));
    }

    @Test
    void exportTemplatesNeedRelationsAndKeepUniqueValuesShort() throws IOException {
        FormView view = open();
        view.getModel().setValue("tmpltype", "EXPT");
        view.getModel().setValue("assocentitytmpl", 901L, 0);
        view.itemClick("bar_save");
        // An export template needs a relation condition on every row; "第1行" refers to row index 0.
        assertTrue(Host.drainShown().contains("[hrcs_multientityimptmpl] tip: 请设置第1行与其他实体关联条件!"));

        view.getModel().setValue("relationleftprop", "number", 0);
        view.getModel().setValue("relationrightprop", "hrpi_employee.person.number", 0);
        // 52 characters (50 x's plus two commas) exceed the unique-value length limit.
        view.getModel().setValue("entityuniqueval", "," + "x".repeat(50) + ",", 0);
        view.itemClick("bar_save");
        assertTrue(Host.drainShown().contains("[hrcs_multientityimptmpl] tip: 单据体第1行,唯一替换值超过最大长度限制!"));

        view.getModel().setValue("entityuniqueval", "", 0);
        view.itemClick("bar_save");
        // A blank unique value defaults on save to ",id,", with the name "id".
        assertEquals(",id,", view.getModel().getValue("entityuniqueval", 0));
        assertEquals("id", view.getModel().getValue("entityuniquename", 0));
    }
}
