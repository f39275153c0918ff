/*
 * Tests the check-result form that reports a permission-init record's import errors. Before each
 * test the shared fixture is loaded and the form is opened with record 901's number and four error
 * counts as parameters. The labels must show those counts, and the two download buttons must
 * produce workbooks with only the error rows or with every row. The `download` helper clicks a
 * button, takes the file URL from the host's printed lines, reads the workbook with POI and
 * flattens its data rows to text. The reupload button must replace this form with the user import
 * start form.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.control.Label;
import kd.bos.host.FileStore;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PermInitCheckResultPluginTest {

    /**
     * Opened again before each test by `open`, so every test starts from a fresh form and the
     * helper clicks on the same view.
     */
    private FormView view;

    @BeforeEach
    void open() {
        // Has to run before the form opens, because the form reads record 901 from the rows loaded
        // here.
        PermInitSession.load();
        // The copy into a HashMap gives a mutable parameter map, because the map built by Map.of
        // is immutable.
        view = Runner.open("hrcs_perminitcheckresult", OperationStatus.ADDNEW, null, new HashMap<>(Map.of("recordId", "901",
                "recordNumber", "INIT-901", "userRoleErrorNum", 1, "dateRuleErrorNum", 0, "bdDataRuleErrorNum", 0, "fieldErrorNum", 1)));
        // Clears what opening the form printed, so the next drain sees only the output of the
        // click.
        Host.drainShown();
    }

    /** The data rows (user roles from row 5, the other sheets from row 3) of each sheet of the workbook the click downloads, as text. */
    private List<String> download(String button) throws Exception {
        view.click(button);
        // Takes the first printed line that contains "download: " and strips everything up to and
        // including that marker, which leaves the file URL; orElseThrow fails the test when the
        // click downloads nothing.
        String url = Host.drainShown().stream().filter(line -> line.contains("download: ")).findFirst().orElseThrow()
                .replaceAll(".*download: ", "");
        List<String> rows = new ArrayList<>();
        try (InputStream in = FileStore.open(url); XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            for (Sheet sheet : workbook) {
                for (Row row : sheet) {
                    // Rows before the data rows are skipped: on the user role sheet data starts at
                    // row 5, so rows 0 to 4 are dropped, and on every other sheet rows 0 to 2 are
                    // dropped.
                    if (row.getRowNum() >= (sheet.getSheetName().equals("用户角色") ? 5 : 3)) {
                        List<String> cells = new ArrayList<>();
                        // Line breaks inside a cell become spaces so each row prints on one line;
                        // empty cells print as blanks, which gives the ", ," runs in the expected
                        // strings.
                        row.forEach(cell -> cells.add(cell.toString().replace("\n", " ")));
                        // Each row is prefixed with its sheet name and its 0-based row number, for
                        // example "用户角色 5 [...]".
                        rows.add(sheet.getSheetName() + " " + row.getRowNum() + " " + cells);
                    }
                }
            }
        }
        return rows;
    }

    @Test
    void showsTheErrorCountsAndDownloadsTheRecordWithAllRowsOrErrorRowsOnly() throws Exception {
        // The labels show the counts passed at open as text, so the Integer 1 becomes "1".
        assertEquals("1", ((Label) view.getControl("userrole_failnum")).getText());
        assertEquals("0", ((Label) view.getControl("dr_failnum")).getText());
        assertEquals("0", ((Label) view.getControl("bd_failnum")).getText());
        assertEquals("1", ((Label) view.getControl("field_failnum")).getText());
        // The error download keeps only rows that have an error text in the first cell; lisi's
        // user role row is therefore the first data row, row 5.
        List<String> errors = download("btndownerror");
        assertEquals(List.of("用户角色 5 [用户李四在分部没有权限档案, lisi, 李四, BR, 分部, R02, 薪酬专员, , , 与角色范围一致, 薪酬]",
                "用户自定义角色字段权限 3 [字段name不存在, zhangsan, 张三, HQ, 总部, R01, 人事专员, hrpi, 人员信息, hrpi_employee, 员工, name, name, 允许, 不允许]"),
                errors);
        List<String> all = download("btndownall");
        // The row list is passed as the failure message so a wrong count prints the rows that were
        // read.
        assertEquals(4, all.size(), all.toString());
        // The first cell is empty because zhangsan's row has no error; multiple values are written
        // as number【name】 followed by a full-width semicolon.
        assertEquals("用户角色 5 [, zhangsan, 张三, HQ, 总部, R01, 人事专员, 2024-01-01, 2024-12-31, 自定义范围, 人事, HQ【总部】； BR【分部】；,"
                + " HQHR【总部人力部】； FIN【财务中心】； , P5【P5】； P6【P6】； , , ALL]", all.get(0));
        // In the full download lisi's row moves down to row 6, behind zhangsan's row that has no
        // error.
        assertTrue(all.get(1).startsWith("用户角色 6 [用户李四在分部没有权限档案, lisi"), all.get(1));
        assertEquals("用户自定义角色数据规则 3 [, zhangsan, 张三, HQ, 总部, R01, 人事专员, hrpi, 人员信息, hrpi_employee, 员工, 查看, , ]", all.get(2));
    }

    @Test
    void reuploadOpensTheUserImportStartInPlaceOfThisForm() {
        view.click("btnreupload");
        // The import start form is now on top of the host stack.
        assertEquals("hrcs_permimportstart", Host.top().getEntityId());
        // InCurrentForm means the start form takes this form's place; it is opened with the same
        // recordId and importFlag=userRole.
        assertTrue(Host.drainShown().contains("[hrcs_perminitcheckresult] shows form hrcs_permimportstart (InCurrentForm, ADDNEW) {recordId=901, importFlag=userRole}"));
    }
}
