/*
 * Runs the label data import start form end to end against the session in label-import.json.
 * Before each test, open() loads the session, opens the strategy list, then opens the start form
 * with the params of the session's second step and the current top view as its parent. importFile
 * fills the project's template through LabelWorkbooks, uploads it, presses start and ticks the
 * progress bar once. It then reports the three count labels as total/succeeded/failed. The tests
 * check three things: what the form returns to its opener on close, the messages in the error
 * workbook, and the order of the permission and file checks.
 */
package kd.hr.hrcs.formplugin.web.label;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The label data import from its start form (examples/label-import.json), with workbooks made from the project's template. */
class LabelImportTest {

    /**
     * JUnit gives each test its own folder, so the workbooks written in one test are never seen by
     * another.
     */
    @TempDir
    Path folder;

    /**
     * Opened again by open() before every test, so each test starts with no file uploaded and no
     * counts shown.
     */
    private FormView start;

    @BeforeEach
    void open() throws Exception {
        LabelWorkbooks.load();
        // The list is opened first so that Host.top() below is that list, and the start form opens
        // with it as its parent; the first test reads what the start form returns to it.
        Runner.openList("hrcs_lblstrategy", null);
        // Takes the "params" object of the entry at index 1 of the session's "steps" array.
        Map<String, Object> params = JSON.parseObject(JSON.toJSONString(
                JSON.parseObject(Files.readString(LabelWorkbooks.SESSION)).getJSONArray("steps").getJSONObject(1).getJSONObject("params")));
        start = Runner.open("hrcs_labelimportstart", OperationStatus.ADDNEW, null, params, Host.top());
    }

    /**
     * The cast fails with a ClassCastException if the key names a control that is not a Label.
     */
    private static String label(FormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    /** Imports the file; the counts shown: total/succeeded/failed. */
    private String importFile(boolean errors) throws Exception {
        Path file = folder.resolve(errors ? "errors.xlsx" : "ok.xlsx");
        // With errors false the rows get valid values; with true they get the faults that
        // errorReportNamesEachFault expects.
        LabelWorkbooks.write(file, errors);
        Runner.upload(start, "fileupload", file.toString());
        start.click("btnstart", -1);
        // The counts are read right after a single tick, so the import has to finish within that
        // one tick for the labels to hold final values.
        Runner.tick(start, "progressbarap");
        return label(start, "lbtotalcount2") + "/" + label(start, "lblsuccesscount2") + "/" + label(start, "lblfailcount2");
    }

    @Test
    void validRowsGoBackToTheOpenerAndRowsAlreadyLabelledFail() throws Exception {
        // 601 gets 在职, 603 has no value; 602 has 已离职 already (the opener's labelData).
        assertEquals("3/2/1", importFile(false));
        // Clears what was shown during the import, so the drain after close() holds only the
        // return message, read at index 0.
        Host.drainShown();
        start.close();
        String returned = Host.drainShown().get(0);
        List<String> ids = new ArrayList<>();
        // The text after the fixed prefix is parsed as a JSON array of rows. A row with no value
        // gives getString null, which the concatenation writes as "null", as in "603:null".
        JSON.parseArray(returned.substring("[hrcs_labelimportstart] returns ".length()))
                .forEach(row -> ids.add(((JSONObject) row).getString("id") + ":" + ((JSONObject) row).getString("value")));
        assertEquals(List.of("601:在职", "603:null"), ids);
    }

    @Test
    void errorReportNamesEachFault() throws Exception {
        // LabelWorkbooks' error workbook has five data rows. 601 gets a repeated value, 602 an
        // unknown value, 603 is left empty, 999 is an unknown id and 601 is repeated, so only 603
        // succeeds: 5/1/4.
        assertEquals("5/1/4", importFile(true));
        List<String> messages = new ArrayList<>();
        // The form leaves the error workbook's temp cache URL in its model field errorclienturl.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream((String) start.getModel().getValue("errorclienturl"));
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            for (Row row : book.getSheet("打标数据")) {
                // Rows 0 and 1 are header rows; data starts at index 2, as in the uploaded
                // template.
                if (row.getRowNum() > 1) {
                    // In the error report column 1 holds the data ID and column 0 the message, so
                    // each line reads as "id message". trim() drops whitespace around the message.
                    messages.add(row.getCell(1).getStringCellValue() + " " + row.getCell(0).getStringCellValue().trim());
                }
            }
        }
        // The first 601 row carries two faults, joined by a line break. The repeated 601 row
        // further down carries only the duplicate-id one.
        assertEquals(List.of("601 标签值重复，请修改。\nExcel中存在与该行数据ID相同的数据，请检查数据ID。",
                "602 标签值“退休”不存在。",
                "999 该行在系统中未匹配到数据，请检查数据ID。",
                "601 Excel中存在与该行数据ID相同的数据，请检查数据ID。"), messages);
    }

    @Test
    void startNeedsTheImportPermissionAndAFile() {
        // No file has been uploaded yet, so the file check stops the start.
        start.click("btnstart", -1);
        assertEquals(List.of("[hrcs_labelimportstart] error: 请上传数据文件后操作。"), Host.drainShown());
        // Deleting row 651 removes the import right. The next click then reports the permission
        // error rather than the missing file, so the permission check runs before the file check.
        kd.bos.host.Store.delete("perm_userfuncperm", List.of(651L));
        start.click("btnstart", -1);
        assertEquals(List.of("[hrcs_labelimportstart] error: 无“打标策略”的“引入”权限，请联系管理员。"), Host.drainShown());
    }
}
