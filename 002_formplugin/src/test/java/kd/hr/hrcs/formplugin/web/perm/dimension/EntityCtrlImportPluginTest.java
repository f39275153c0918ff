/*
 * Imports a workbook through the hrcs_entityctrl list and checks what the registered import
 * plug-in keeps, rejects and rewrites. The test seeds one existing bill for hrpi_employee with
 * entry 5001. It writes four sheet rows with Apache POI into a JUnit temporary folder and runs the
 * import. It then compares the import log, the stored bills and the entry table rows, which it
 * reads with SQL.
 */
package kd.hr.hrcs.formplugin.web.perm.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Entity-control import: a workbook imported from the hrcs_entityctrl list with its registered import plug-in. */
class EntityCtrlImportPluginTest {

    /**
     * JUnit creates this folder for the test and removes it afterwards, so the workbook needs no
     * cleanup.
     */
    @TempDir
    Path folder;

    /**
     * Writes one sheet row from left to right. A null cell is never created, so the import sees
     * that cell as empty; rows 2 to 4 below use this for the missing entity, entry id and required
     * fields.
     */
    private static void row(Sheet sheet, int index, String... cells) {
        Row row = sheet.createRow(index);
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] != null) {
                row.createCell(i).setCellValue(cells[i]);
            }
        }
    }

    @Test
    void importFromListRefusesRowsMissingRequiredEntryFieldsAndDropsUnknownEntryIds() throws IOException {
        // Seeds bill 7001, which already controls hrpi_employee with entry 5001, so the import
        // must update it instead of adding a second bill; code DIM1 resolves to dimension 101.
        Runner.load(JSON.parseObject("{\"rows\": {"
                + "\"bos_entityobject\": [{\"id\": \"hrpi_employee\", \"number\": \"hrpi_employee\"},"
                + " {\"id\": \"hrpi_extbill\", \"number\": \"hrpi_extbill\"}],"
                + "\"hrcs_dimension\": [{\"id\": 101, \"number\": \"DIM1\"}],"
                + "\"hrcs_entityctrl\": [{\"id\": 7001, \"entitytype\": \"hrpi_employee\", \"entryentity\":"
                + " [{\"id\": 5001, \"propkey\": \"old\", \"dimension\": 101, \"authrange\": \"1\", \"ismust\": false}]}]}}"));
        Path file = folder.resolve("entityctrl.xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Sheet sheet = book.createSheet("hrcs_entityctrl");
            // Header row: the first column is a bill field and the others are entry fields, so a
            // row without entitytype adds another entry to the bill of the row above.
            row(sheet, 0, "entitytype", "entryentity.id", "entryentity.propkey", "entryentity.dimension",
                    "entryentity.authrange", "entryentity.ismust");
            // Row 1 updates the known entry 5001, changing its propkey from old to org.
            row(sheet, 1, "hrpi_employee", "5001", "org", "DIM1", "1", "true");
            // Row 2 continues bill 7001 with id 99999, which no stored entry has, so it must be
            // stored under a new id.
            row(sheet, 2, null, "99999", "dept", "DIM1", "2", "false");
            // Rows 3 and 4 form a bill for hrpi_extbill. Row 4 lacks the dimension and ismust, so
            // that whole bill fails and nothing for hrpi_extbill is stored.
            row(sheet, 3, "hrpi_extbill", null, "org", "DIM1", "1", "true");
            row(sheet, 4, null, null, "dept", null, "1", null);
            book.write(out);
        }
        ListView list = Runner.openList("hrcs_entityctrl", null);
        ImportContext ctx = Runner.importFile(list, file.toString());

        // Only the first logger of the map is read.
        ImportLogger logger = ctx.getUrlLoggers().values().iterator().next();
        assertEquals(1, logger.getFailed());
        // The log cache is keyed by sheet row index, so key 4 is the row that lacks the dimension
        // and ismust, and the message lists those two required fields.
        assertEquals("[数据行或者分录行存在必录项未录入：，维度，是否必选]", logger.getLogCache().get(4).toString());
        List<DynamicObject> bills = Store.query("hrcs_entityctrl");
        // A single bill remains, so the import did not create a second bill for hrpi_employee.
        assertEquals(1, bills.size());
        // the existing bill of the entity is overridden; its known entry id stays, the unknown one is replaced
        assertEquals(7001L, bills.get(0).getPkValue());
        List<Object> ids = bills.get(0).getDynamicObjectCollection("entryentity").stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(5001L, ids.get(0));
        assertNotEquals(99999L, ids.get(1));
        assertEquals(List.of("org", "dept"), bills.get(0).getDynamicObjectCollection("entryentity").stream()
                .map(entry -> entry.getString("propkey")).collect(Collectors.toList()));
        assertEquals(0, Store.query("hrcs_entityctrl", new QFilter("entitytype.id", "=", "hrpi_extbill")).size());
        // Reads the entry ids straight from t_hrcs_entitydimentry on the hmp route, in fentryid
        // order, to confirm that the table matches the bill.
        List<Long> rows = DB.query(DBRoute.of("hmp"), "select fentryid from t_hrcs_entitydimentry where fid = ? order by fentryid",
                new Object[] {7001L}, resultSet -> {
                    List<Long> found = new ArrayList<>();
                    while (resultSet.next()) {
                        found.add(resultSet.getLong("fentryid"));
                    }
                    return found;
                });
        // Casting each Long to Object makes the list comparable with ids, whose elements are typed
        // Object. The order matches only if 5001 sorts before the newly issued id.
        assertEquals(ids, rows.stream().map(Object.class::cast).collect(Collectors.toList()));
    }
}
