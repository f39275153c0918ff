/*
 * Exports two prompts through the hrcs_promptimport template and checks the workbook's layout. It
 * then deletes the prompts and their content rows and imports the file back. A second test builds
 * workbooks by hand to see which titles and column keys an import accepts. Both tests start from
 * the session loaded by PromptFormsTest.loadSession.
 */
package kd.hr.hrcs.formplugin.web.prompt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.host.FileStore;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.hr.hies.business.HRImportExportService;

/** Prompts exported to and imported from a workbook through the hrcs_promptimport template's plug-ins. */
class PromptImportExportTest {

    /**
     * JUnit supplies a new temporary directory for the hand-made workbooks.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void load() throws IOException {
        PromptFormsTest.loadSession();
    }

    @Test
    void exportedPromptsComeBackThroughTheImport() throws IOException {
        // The returned path is opened through the host's file store and later passed to the import
        // as is.
        String path = HRImportExportService.exportData("hrcs_promptimport", List.of(3000000001L, 3000000002L), "prompt/test.xlsx");
        try (InputStream in = FileStore.open(path); Workbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            // Row 1 holds field keys, row 2 captions and row 3 the first exported prompt, P001.
            Row keys = sheet.getRow(1);
            // getLastCellNum is one past the last cell index, so zh is the second-to-last column
            // and zh + 1, the English content, is the last.
            int zh = keys.getLastCellNum() - 2;
            assertEquals("promptcontent.zh_CN", keys.getCell(zh).getStringCellValue());
            assertEquals("富文本文案(English)", sheet.getRow(2).getCell(zh + 1).getStringCellValue());
            assertEquals("<p>Employee ①#{person.number}# leaves</p>", sheet.getRow(3).getCell(zh + 1).getStringCellValue());
        }
        // Both prompts and their content rows 3101 and 3102 are deleted, so the import must create
        // them again.
        Store.delete("hrcs_prompt", List.of(3000000001L, 3000000002L));
        Store.delete("hrcs_promptcontent", List.of(3101L, 3102L));
        Host.drainShown();
        // The import reports two successes and passes the rich text to the importsave operation
        // keyed by prompt number, then by locale.
        Map<String, Object> result = HRImportExportService.importData("hrcs_promptimport", path);
        assertEquals(2, result.get("success"));
        String shown = String.join("\n", Host.drainShown());
        assertTrue(shown.contains("operation importsave of hrcs_prompt with options {richText={\"P001\":{\"zh_CN\":\"<p>员工"), shown);
        assertEquals(1, Store.query("hrcs_prompt", new QFilter("number", "=", "P002")).size());
        // P001 is looked up by number, not by its old key.
        Object p001 = Store.query("hrcs_prompt", new QFilter("number", "=", "P001")).get(0).getPkValue();
        // Its English content row comes back with the placeholder intact.
        assertEquals("<p>Employee ①#{person.number}# leaves</p>", Store.query("hrcs_promptcontent",
                new QFilter("prompt", "=", p001).and("locale.number", "=", "en_US")).get(0).getString("promptcontent"));
    }

    @Test
    void anyTitleIsTakenButUnknownColumnsAreRefused() throws IOException {
        // A title that names the entity after " # " imports one row, P010.
        Path file = workbook("提示语 # hrcs_prompt", "number", "name", "promptcontent.zh_CN");
        Map<String, Object> result = HRImportExportService.importData("hrcs_promptimport", file.toString());
        assertEquals(1, result.get("success"));
        assertEquals("新提示", Store.query("hrcs_prompt", new QFilter("number", "=", "P010")).get(0).getString("name"));

        // The second workbook is titled "x" and has a column key with an unknown locale suffix;
        // the only error names that column as not a field of hrcs_prompt.
        result = HRImportExportService.importData("hrcs_promptimport", workbook("x", "number", "name", "promptcontent.xx").toString());
        assertEquals(List.of("Column promptcontent.xx is not a field of hrcs_prompt"), result.get("errors"));
    }

    /**
     * Writes a one-sheet workbook: row 0 the title, row 1 the given keys, row 2 left empty where
     * captions go, and row 3 one prompt, P010. The data row always fills three cells, so callers
     * pass three keys in the order number, name, content.
     */
    private Path workbook(String title, String... keys) throws IOException {
        // The file is named after the last key, so the two workbooks of a test get different
        // names.
        Path file = dir.resolve(keys[keys.length - 1] + ".xlsx");
        try (Workbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Sheet sheet = workbook.createSheet("hrcs_prompt");
            sheet.createRow(0).createCell(0).setCellValue(title);
            Row row = sheet.createRow(1);
            Row data = sheet.createRow(3);
            for (int i = 0; i < keys.length; i++) {
                row.createCell(i).setCellValue(keys[i]);
            }
            data.createCell(0).setCellValue("P010");
            data.createCell(1).setCellValue("新提示");
            data.createCell(2).setCellValue("<p>新</p>");
            workbook.write(out);
        }
        return file;
    }
}
