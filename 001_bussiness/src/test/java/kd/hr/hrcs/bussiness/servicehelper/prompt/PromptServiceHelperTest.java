/*
 * Tests the prompt helpers on data rows from a fixture: which prompts apply to a control, how each
 * rule condition compares a row's value, how custom ② variables call a service, how prompt content
 * is read back, and how the import adds and fills one content column per language. Each test
 * reloads the fixture, so stored changes do not carry over.
 */
package kd.hr.hrcs.bussiness.servicehelper.prompt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.hr.hrcs.bussiness.servicehelper.prompt.PromptServiceHelper.judgeFilter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.hrcs.bussiness.service.prompt.PromptImportService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The prompt texts of a form's control for a data row, with the rules of examples/prompt.json. */
class PromptServiceHelperTest {

    /**
     * Names java.util.Objects.toString as the service with param "在职", so a call returns the param
     * text itself and the expected output stays fixed.
     */
    private static final String OK_SERVICE = "{\"cloudId\":\"HRCLOUD\",\"appId\":\"hrpi\",\"serviceName\":\"java.util.Objects\",\"methodName\":\"toString\",\"param\":\"在职\"}";

    @BeforeEach
    void load() throws IOException {
        JSONObject session = JSON.parseObject(new String(Files.readAllBytes(Paths.get("../examples/prompt.json")), StandardCharsets.UTF_8));
        // Only the fixture's data is loaded; its steps entry is removed first, and the shown-form
        // log is emptied so forms opened while loading do not appear in a test's checks.
        session.remove("steps");
        Runner.load(session);
        Host.drainShown();
    }

    @Test
    void promptContentFollowsTheRulesAndFillsTheVariables() {
        // Row 4001 matches the rich-text rule, with its person and leave date filled in, as well
        // as a plain-text rule; both texts come back in this order.
        assertEquals(List.of("<p>员工张三（E001）于2025-03-31离职，状态：已离职。</p>", "请核对离职日期"),
                PromptServiceHelper.queryPromptContent("hrpi_employee", "leavedate", Store.load("hrpi_employee", 4001L)));
        // the second row is no current version and has no leave date: "is null" matches it
        assertEquals(List.of("请核对离职日期", "员工在职"),
                PromptServiceHelper.queryPromptContent("hrpi_employee", "leavedate", Store.load("hrpi_employee", 4002L)));
        // plain text: ③ tags dropped
        assertEquals(List.of("员工张三于2025-03-31离职", "请核对离职日期"),
                PromptServiceHelper.queryPromptForString("hrpi_employee", "leavedate", Store.load("hrpi_employee", 4001L)));
        assertEquals(List.of(), PromptServiceHelper.queryPromptContent("hrpi_employee", "person", Store.load("hrpi_employee", 4001L)));
    }

    @Test
    void ruleConditionsCompareTheRowsValues() {
        DynamicObject employee = Store.load("hrpi_employee", 4001L);
        // the strict comparisons are false on equal values
        assertEquals(List.of(false, false, true, true, true, false), Stream.of(">", "<", ">=", "<=", "=", "!=")
                .map(cp -> judgeFilter(employee, new QFilter("leavedate", cp, "2025-03-31"))).collect(Collectors.toList()));
        // A later date string makes < true, so the strict operators fail only on equality.
        assertTrue(judgeFilter(employee, new QFilter("leavedate", "<", "2025-04-01")));
        // yes/no against "1", references by id in a comma-separated list
        assertTrue(judgeFilter(employee, new QFilter("iscurrentversion", "=", "1")));
        // The order of the id list does not matter, and not in is false once the row's own person
        // id is listed.
        assertTrue(judgeFilter(employee, new QFilter("person", "in", "5002,5001")));
        assertEquals(false, judgeFilter(employee, new QFilter("person", "not in", "5001")));
        // like: % stands for any characters; without %, the text contains the value
        DynamicObject person = Store.load("hrpi_person", 5001L);
        // Person 5001's number contains 00 and starts with E but does not end with it.
        assertEquals(List.of(true, true, false), Stream.of("00", "E%", "%E")
                .map(value -> judgeFilter(person, new QFilter("number", "like", value))).collect(Collectors.toList()));
    }

    @Test
    void customVariablesCallTheServiceOrAreDropped() {
        // A custom variable holds a prefix, the service JSON and a suffix separated by bars, and
        // the call result is wrapped by prefix and suffix. Text that is not JSON, a descriptor
        // lacking method and service, or an unknown service drops the whole variable and keeps
        // only the text around it; null input returns null.
        assertEquals("状态：在职。", PromptServiceHelper.parseDiyVariable("②#{状态：|" + OK_SERVICE + "|。}#"));
        assertEquals("a", PromptServiceHelper.parseDiyVariable("a②#{no json}#"));
        assertEquals("a", PromptServiceHelper.parseDiyVariable("a②#{|{\"cloudId\":\"HRCLOUD\"}|}#"));
        assertEquals("a", PromptServiceHelper.parseDiyVariable("a②#{|" + OK_SERVICE.replace("java.util.Objects", "hrpi.NoService") + "|}#"));
        assertNull(PromptServiceHelper.parseDiyVariable(null));
    }

    @Test
    void contentOfSystemAndCustomPrompts() {
        assertEquals("请核对离职日期", PromptServiceHelper.getContent(3000000002L));
        assertEquals("员工在职", PromptServiceHelper.getContent(3000000003L));
        Map<String, String> rich = PromptServiceHelper.getContentAndHtml(3000000001L);
        // The content entry keeps the raw ① and ③ placeholders; an unknown id gives an empty map.
        assertEquals("员工①#{person}#于①#{leavedate}#离职③#{链接}#", rich.get("content"));
        assertEquals(Map.of(), PromptServiceHelper.getContentAndHtml(1L));
        // An entity with an extension maps to its _ext entity id, and others map to themselves.
        assertEquals("hrpi_employee_ext", PromptServiceHelper.getExtEntityId("hrpi_employee"));
        assertEquals("hrpi_person", PromptServiceHelper.getExtEntityId("hrpi_person"));
    }

    @Test
    void importColumnsPerLanguageAndTheirContent() {
        ExportHeaderWriterFormat prompt = new ExportHeaderWriterFormat("hrcs_prompt", 0);
        prompt.getFields().add("number");
        ExportHeaderWriterFormat next = new ExportHeaderWriterFormat("entry", 1);
        prompt.getNext().add(next);
        // The hrcs_prompt header gets one promptcontent column per language after its own fields,
        // so its following section then starts at column 3, after those three fields.
        PromptImportService.addField(List.of(prompt, new ExportHeaderWriterFormat("other", 0)));
        assertEquals(List.of("number", "promptcontent.zh_CN", "promptcontent.en_US"), prompt.getFields());
        assertEquals(3, next.getStartColNumber());

        List<Map<Integer, Map<String, Object>>> rows = new ArrayList<>();
        rows.add(Map.of(0, cell("number", "P001"), 1, cell("promptcontent.zh_CN", null), 2, cell("promptcontent.en_US", null)));
        rows.add(Map.of(0, cell("number", "P009"), 1, cell("promptcontent.zh_CN", null)));
        // Cells are matched to stored content by the row's number: P001 gets its English HTML,
        // unknown P009 keeps null, and no content rows are added.
        PromptImportService.writeContentData(rows);
        assertEquals("<p>Employee ①#{person.number}# leaves</p>", rows.get(0).get(2).get("val"));
        assertNull(rows.get(1).get(1).get("val"));
        assertEquals(2, new HRBaseServiceHelper("hrcs_promptcontent").query("id", null).length);
    }

    /**
     * Built as a mutable HashMap because writeContentData stores val into the cell, and because
     * Map.of rejects the null values used here.
     */
    private static Map<String, Object> cell(String key, Object val) {
        Map<String, Object> cell = new java.util.HashMap<>();
        cell.put("key", key);
        cell.put("val", val);
        return cell;
    }
}
