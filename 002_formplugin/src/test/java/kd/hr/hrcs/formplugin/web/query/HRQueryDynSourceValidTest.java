/*
 * Runs HRQueryDynSourceValid.pageInfoChecker on the designer form opened by
 * HRQueryDynSourcePlugInTest, with relation conditions put in its page cache, and compares the
 * messages it returns, in order. Messages name a condition by its 1-based row, so row 2 is the row
 * that condition varies. The last test checks that saving is cancelled while a relation has no
 * conditions.
 */
package kd.hr.hrcs.formplugin.web.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.Test;

class HRQueryDynSourceValidTest {

    /**
     * Selects the relation tab, then runs the checker on the form's model and page cache.
     */
    private static List<String> check(FormView view) {
        ((kd.bos.form.container.Tab) view.getControl("tabap")).fireTabSelected("tabqueryrelation");
        return HRQueryDynSourceValid.pageInfoChecker(view.getModel(), view.getPageCache());
    }

    @Test
    void laterRowsMatchTypesOrLiteralsAndPathsStayWithinThreeLevels() throws IOException {
        FormView view = HRQueryDynSourcePlugInTest.open();
        HRQueryDynSourcePlugInTest.condition(view, "hrpi_employee.leavedate", ">", "2024-01-05");
        // A date literal against a date field passes.
        assertEquals(List.of(), check(view));
        // "soon" is not a date, so row 2 gets a type mismatch.
        HRQueryDynSourcePlugInTest.condition(view, "hrpi_employee.leavedate", ">", "soon");
        assertEquals(List.of("实体关联条件第2行：关联属性类型与值不匹配"), check(view));
        // like is refused on a field that is not a string.
        HRQueryDynSourcePlugInTest.condition(view, "hrpi_employee.leavedate", "like", "2024-01-05");
        assertEquals(List.of("实体关联条件第2行：非字符串类型不能使用包含条件"), check(view));
        // The parent path has four dot-separated parts, over the limit of three; both the depth
        // and the type messages come, depth first.
        HRQueryDynSourcePlugInTest.condition(view, "hrpi_employee.person.name.x", "=", "hrpi_person.name");
        assertEquals(List.of("实体关联条件第2行：关联属性层级超过3层，不允许关联", "实体关联条件第2行：关联属性类型与值不匹配"), check(view));
    }

    @Test
    void everyLiteralIsCheckedAndARelationOfAnUnknownAliasIsReported() throws IOException {
        FormView view = HRQueryDynSourcePlugInTest.open();
        // With in, each comma-separated literal is checked, and one bad literal is enough for the
        // mismatch.
        HRQueryDynSourcePlugInTest.condition(view, "hrpi_employee.leavedate", "in", "2024-01-05, 2024-02-01");
        assertEquals(List.of(), check(view));
        HRQueryDynSourcePlugInTest.condition(view, "hrpi_employee.leavedate", "in", "2024-01-05, soon");
        assertEquals(List.of("实体关联条件第2行：关联属性类型与值不匹配"), check(view));
        // Aliasing the entity of row 0 as person makes row 1 fail as not an id or base-data field;
        // row 2 still holds "soon", so both rows are reported.
        view.getModel().setValue("entityalias", "person", 0);
        assertEquals(List.of("实体关联条件第1行：关联属性只支持id或者基础资料类型字段", "实体关联条件第2行：关联属性类型与值不匹配"),
            HRQueryDynSourceValid.pageInfoChecker(view.getModel(), view.getPageCache()));
    }

    @Test
    void saveIsRefusedWhileARelationHasNoConditions() throws IOException {
        FormView view = HRQueryDynSourcePlugInTest.open();
        ((kd.bos.form.container.Tab) view.getControl("tabap")).fireTabSelected("tabqueryrelation");
        // An empty JSON object leaves the relation with no conditions.
        view.getPageCache().put("QueryDynSourcePlugInCache", "{}");
        view.itemClick("barsave");
        // The failure names the hrpi_employee:hrpi_person pair and the save item is cancelled;
        // shown lines are trimmed before comparing.
        assertEquals(List.of("[hrcs_querydynsource] message: 校验失败 / hrpi_employee:hrpi_person 未设置关联条件",
            "[hrcs_querydynsource] item barsave cancelled"), Host.drainShown().stream().map(String::trim).collect(Collectors.toList()));
    }
}
