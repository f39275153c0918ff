package kd.hr.hrcs.formplugin.web.label;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.host.Runner;
import kd.hr.hrcs.bussiness.service.label.excel.LabelTemplateExcelWriter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The workbooks the label import session uploads: the project's template for the session's label
 * object, filled as a user would fill it. main writes them next to the session (examples/).
 */
final class LabelWorkbooks {

    /**
     * This path is relative to the working directory. The workbooks are written into the same
     * folder.
     */
    static final Path SESSION = Paths.get("../examples/label-import.json");

    private LabelWorkbooks() {
    }

    public static void main(String[] args) throws IOException {
        load();
        // The clean workbook comes first, then the one whose import must report errors.
        write(SESSION.getParent().resolve("label-import.xlsx"), false);
        write(SESSION.getParent().resolve("label-import-errors.xlsx"), true);
    }

    static void load() throws IOException {
        Runner.load(JSON.parseObject(new String(Files.readAllBytes(SESSION), StandardCharsets.UTF_8)));
    }

    /** The template with label values filled in; with errors, an unknown value, a repeated value, an unknown id and a repeated id. */
    static void write(Path file, boolean errors) throws IOException {
        // These are the same object and label as in the session, so the template has that object's
        // manual fields.
        LabelTemplateExcelWriter writer = new LabelTemplateExcelWriter(Map.of("labelobject", "6001", "label", "1101"));
        writer.addDecSheet("导入说明");
        writer.addDataSheet("打标数据");
        // The returned value is a temp file cache key, not a path. It is read back below and then
        // saved to disk.
        String url = writer.writeFile("打标数据模板");
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheet("打标数据");
            // Rows 2 and 3 are the template's person rows, and column 1 is the label value. A
            // value given twice is the repeated-value case.
            value(sheet.getRow(2), errors ? "在职,在职" : "在职");
            // This value is not among the label's values.
            value(sheet.getRow(3), errors ? "退休" : "已离职");
            if (errors) {
                // The new rows sit past the template's last row. POI's createRow on a row that
                // already exists would replace it.
                Row unknown = sheet.createRow(5);
                unknown.createCell(0).setCellValue("999");
                unknown.createCell(1).setCellValue("在职");
                Row again = sheet.createRow(6);
                // Id 601 is already in the template, so this row repeats it.
                again.createCell(0).setCellValue("601");
                again.createCell(1).setCellValue("已离职");
            }
            try (OutputStream out = Files.newOutputStream(file)) {
                book.write(out);
            }
        }
    }

    private static void value(Row row, String value) {
        // createCell replaces any cell already in column 1.
        row.createCell(1).setCellValue(value);
    }
}
