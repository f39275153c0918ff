/*
 * Exercises hrcs_functiononlinetest, which receives a function item, a Java body and import
 * packages as open parameters. On testfunction it compiles the body and runs it on the entered
 * values. The open helper passes those three parameters and drops the opening messages. The test
 * helper writes one value per parameter row in order, runs the operation and reads the result
 * field as text. The cases cover decimal rounding, JSON array and date parsing, booleans given as
 * numbers, validation and compile errors, and an empty body.
 */
package kd.hr.hrcs.formplugin.web.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The function online test form: the function body is compiled by the JDK and run on the values entered. */
class FunctionOnlineTestEditTest {

    /**
     * Two NUM parameters and one INT parameter, which become paramname rows 0 to 2 in this order.
     */
    private static final String ROUND_SUM = "{\"name\": \"ROUNDSUM\", \"params\": [{\"paramName\": \"a\", \"paramDataType\": \"NUM\"},"
        + " {\"paramName\": \"b\", \"paramDataType\": \"NUM\"}, {\"paramName\": \"scale\", \"paramDataType\": \"INT\"}]}";

    @BeforeEach
    void reset() {
        // Reloads a session with user 1001 of org 100000 before each test.
        Runner.load(JSON.parseObject("{\"user\": {\"id\": 1001, \"orgId\": 100000}}"));
    }

    private static FormView open(String functionItem, String funcExp, String imports) {
        FormView view = Runner.open("hrcs_functiononlinetest", OperationStatus.ADDNEW, null, Map.of("functionItem",
            JSON.parseObject(functionItem), "funcExp", funcExp, "importPackages", JSON.parseArray(imports)));
        Host.drainShown();
        return view;
    }

    /**
     * Value i goes to paramvalue of row i, so values must follow the parameter order. Fewer values
     * than parameters leave the later rows empty. String.valueOf turns a null result into "null".
     */
    private static String test(FormView view, String... values) {
        for (int i = 0; i < values.length; i++) {
            view.getModel().setValue("paramvalue", values[i], i);
        }
        view.invokeOperation("testfunction");
        return String.valueOf(view.getModel().getValue("result"));
    }

    @Test
    void theFunctionIsCompiledAndItsResultShown() {
        FormView view = open(ROUND_SUM, "public BigDecimal roundSum(BigDecimal a, BigDecimal b, Integer scale) {"
            + " return a.add(b).setScale(scale, RoundingMode.HALF_UP); }", "[]");
        assertEquals("a", view.getModel().getValue("paramname", 0));
        // 1.255 + 2.5 = 3.755, and setScale(2, HALF_UP) gives 3.76.
        assertEquals("3.76", test(view, "1.255", "2.5", "2"));
    }

    @Test
    void arrayAndDateParametersAreParsedAndADateResultFormatted() {
        FormView view = open("{\"name\": \"LATER\", \"params\": [{\"paramName\": \"dates\", \"paramDataType\": \"ARRAY_DATE\"},"
            + " {\"paramName\": \"days\", \"paramDataType\": \"INT\"}]}", "public Date later(Date[] dates, Integer days) {"
            + " Calendar c = Calendar.getInstance(); c.setTime(dates[dates.length - 1]); c.add(Calendar.DAY_OF_MONTH, days);"
            + " return c.getTime(); }", "[\"java.util.Calendar\"]");
        // The ARRAY_DATE value is a JSON array. The last element, not the first, is advanced by
        // the INT days, and the Date result comes back as year-month-day text.
        assertEquals("2024-03-01", test(view, "[\"2024-01-01\", \"2024-02-27\"]", "3"));
        // A single date that is not a JSON array fails array parsing and is shown as an error.
        test(view, "2024-01-01", "3");
        assertTrue(Host.drainShown().contains("[hrcs_functiononlinetest] error: 数组参数解析JSONArray失败，请检查数据结构。"));
    }

    @Test
    void booleanArrayElementsGivenAsNumbersAreParsed() {
        FormView view = open("{\"name\": \"FLAGS\", \"params\": [{\"paramName\": \"flags\", \"paramDataType\": \"ARRAY_BOOLEAN\"}]}",
            "public String flags(Boolean[] flags) { return Arrays.toString(flags); }", "[\"java.util.Arrays\"]");
        // Elements 1 and 0 are read as true and false, so Arrays.toString prints [true, false].
        assertEquals("[true, false]", test(view, "[1, 0]"));
    }

    @Test
    void missingOrMistypedValuesAndCompileErrorsAreShownAndCancelled() {
        FormView view = open(ROUND_SUM, "public BigDecimal roundSum(BigDecimal a, BigDecimal b, Integer scale) {"
            + " return a.add(b).setScale(scale, RoundingMode.HALF_UP); }", "[]");
        // The first call leaves scale empty and the second gives it non-integer text; each shows
        // its own error and the operation is cancelled.
        test(view, "1", "2");
        test(view, "1", "2", "two");
        List<String> shown = Host.drainShown();
        assertTrue(shown.contains("[hrcs_functiononlinetest] error: 参数 scale 不能为空"));
        assertTrue(shown.contains("[hrcs_functiononlinetest] error: 参数【scale】输入的值与参数类型不一致，该参数需要输入【整数】类型的值"));
        assertTrue(shown.contains("[hrcs_functiononlinetest] operation testfunction cancelled"));
        // The body calls a method String does not have, so the test expects the compile-failure
        // error carrying cannot find symbol.
        FormView broken = open("{\"name\": \"BROKEN\", \"params\": [{\"paramName\": \"x\", \"paramDataType\": \"TEXT\"}]}",
            "public String broken(String x) { return x.lengthh(); }", "[]");
        test(broken, "abc");
        assertTrue(Host.drainShown().stream().anyMatch(s -> s.startsWith("[hrcs_functiononlinetest] error: 函数编译失败：cannot find symbol")));
    }

    @Test
    void withoutAFunctionBodyTheTestButtonIsHidden() {
        // With an empty funcExp the form shows an error as it opens and hides onlinetestbtn.
        FormView view = Runner.open("hrcs_functiononlinetest", OperationStatus.ADDNEW, null, Map.of("functionItem",
            JSON.parseObject("{\"name\": \"EMPTY\", \"params\": []}"), "funcExp", "", "importPackages", JSON.parseArray("[]")));
        assertTrue(Host.drainShown().contains("[hrcs_functiononlinetest] error: 请填写函数体后再进行在线调试函数。"));
        assertTrue(view.describe().stream().anyMatch(line -> line.contains("hidden: onlinetestbtn")));
    }
}
