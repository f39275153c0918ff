/*
 * Downloads the label data template through the import start form and checks the resulting
 * workbook and export log. btndowntpl opens an export progress form on top, which is ticked three
 * times. The test then takes the download URL from the start form's shown messages, reads the file
 * from the temp file cache, and checks the instruction sheet, the data sheet and the export log.
 */
package kd.hr.hrcs.formplugin.web.label;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The label data template: downloaded from the import start form through the export progress form (examples/label-template.json). */
class LabelTemplateTest {

    @BeforeEach
    void load() throws Exception {
        Runner.load(JSON.parseObject(new String(Files.readAllBytes(Paths.get("../examples/label-template.json")), StandardCharsets.UTF_8)));
    }

    /**
     * Turns each sheet row into the string values of the cells it holds. Rows and cells that were
     * never created are left out rather than kept as blanks. A numeric cell would make
     * getStringCellValue throw.
     */
    private static List<List<String>> rows(Sheet sheet) {
        List<List<String>> rows = new ArrayList<>();
        for (Row row : sheet) {
            List<String> cells = new ArrayList<>();
            row.forEach(cell -> cells.add(cell.getStringCellValue()));
            rows.add(cells);
        }
        return rows;
    }

    @Test
    void templateHasTheLabelValuesAndTheManualFieldsOfEveryObject() throws Exception {
        FormView start = Runner.open("hrcs_labelimportstart", OperationStatus.ADDNEW, null, Map.of("labelobject", "6001", "label", "1101"));
        start.click("btndowntpl", -1);
        for (int i = 0; i < 3; i++) {
            // Each tick goes to Host.top(), the export progress form; the test relies on three
            // ticks being enough to finish the export.
            Runner.tick(Host.top(), "progressbarap");
        }
        // orElseThrow fails the test if no download message was shown.
        String url = Host.drainShown().stream().filter(line -> line.startsWith("[hrcs_labelimportstart] download: "))
                .findFirst().orElseThrow().substring("[hrcs_labelimportstart] download: ".length());
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            // Row 2 of the instruction sheet heads the table of label values and their meanings,
            // and row 4 holds the 已离职 entry.
            assertEquals(List.of("标签值", "标签值释义"), rows(book.getSheet("导入说明")).get(2));
            assertEquals(List.of("已离职", "有离职日期"), rows(book.getSheet("导入说明")).get(4));
            List<List<String>> data = rows(book.getSheet("打标数据"));
            assertEquals(List.of("id", "value", "leavedate", "hrpi_person.number", "hrpi_person.name"), data.get(0));
            // Row 0 holds the field keys, which the import reads back; it is written with zero
            // height so the user does not see it.
            assertTrue(book.getSheet("打标数据").getRow(0).getZeroHeight());
            // Row 3 is employee 602 with no label value cell. The list therefore has four entries
            // against the five keys: id, leave date, number and name.
            assertEquals(List.of("602", "2026-03-31", "P002", "李四"), data.get(3));
            // Five rows: the two header rows, 0 and 1, and the data rows 2 to 4.
            assertEquals(5, data.size());
        }
        assertEquals(1, Store.query("bos_exportlog").get(0).getInt("complete"));
    }
}
