package kd.hr.hrcs.formplugin.web.perm.init;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.FileStore;
import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;
import kd.hr.hrcs.bussiness.service.perm.init.PermRoleTemplateFieldMap;
import kd.hr.hrcs.bussiness.service.perm.init.PermTemplateFieldMap;
import kd.hr.hrcs.formplugin.web.perm.init.excel.MemberRoleSheet;
import kd.hr.hrcs.formplugin.web.perm.init.excel.PermSheetHelper;
import kd.hr.hrcs.formplugin.web.perm.init.excel.RoleExcel;
import kd.hr.hrcs.formplugin.web.perm.init.excel.RoleTemplateExcelWriter;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The workbooks the import session uploads: templates written by the project's writers for the
 * session's data, filled with made-up rows as a user would fill them. main writes them next to the
 * session (examples/); the tests write them to a folder of their own.
 */
final class PermInitWorkbooks {

    /**
     * Resolved against the working directory. main writes its files into the parent folder of this
     * path.
     */
    static final Path SESSION = Paths.get("../examples/perminit-import.json");

    private PermInitWorkbooks() {
    }

    public static void main(String[] args) throws IOException {
        load();
        // For "../examples/perminit-import.json" the folder is "../examples".
        Path folder = SESSION.getParent();
        user(folder.resolve("perminit-import-user.xlsx"), false);
        user(folder.resolve("perminit-import-user-errors.xlsx"), true);
        role(folder.resolve("perminit-import-role.xlsx"), false);
        role(folder.resolve("perminit-import-role-errors.xlsx"), true);
    }

    /** Opens an import start form from the record list, as the record's page opens it. */
    static FormView openStart(String formId, String importFlag) {
        FormView list = Runner.openList("hrcs_perminitrecord", null);
        // recordId is fixed at 9001. The copy is mutable because the start form receives it as its
        // parameters.
        Map<String, Object> params = new HashMap<>(Map.of("importFlag", importFlag, "recordId", "9001", "ServiceAppId", "hrcs",
                "CheckRightAppId", "hrcs", "BillFormId", "hrcs_perminitrecord", "formId", "hrcs_perminitrecord", "OpSave", "save"));
        // The record list is passed as the parent, as when the record's page opens the form.
        return Runner.open(formId, OperationStatus.ADDNEW, null, params, list);
    }

    /** Uploads a workbook, starts the import and asks the bar until the import has ended. */
    static void importFile(FormView view, Path file) {
        Runner.upload(view, "fileupload", file.toAbsolutePath().toString());
        view.click("btnstart");
        Runner.tick(view, "progressbarap");
    }

    /** The rows of a workbook sheet from row `from`: cells by column as the reader shows them. */
    static List<List<String>> rows(String url, String sheetName, int from) throws IOException {
        List<List<String>> rows = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = FileStore.open(url); XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheet(sheetName);
            // getLastRowNum is inclusive. A missing row inside the range is added as an empty
            // list, so list positions still match row numbers.
            for (int i = from; i <= sheet.getLastRowNum(); i++) {
                List<String> cells = new ArrayList<>();
                Row row = sheet.getRow(i);
                for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
                    // Unlike the test's row(), every column up to the last cell is kept, with a
                    // missing cell shown as "". No evaluator is given, so formula cells show their
                    // formula text.
                    cells.add(formatter.formatCellValue(row.getCell(c)));
                }
                rows.add(cells);
            }
        }
        return rows;
    }

    static boolean hidden(String url, String sheetName, int row) throws IOException {
        try (InputStream in = FileStore.open(url); XSSFWorkbook book = new XSSFWorkbook(in)) {
            Row cells = book.getSheet(sheetName).getRow(row);
            // Returns true only for a row that exists and has zero height.
            return cells != null && cells.getZeroHeight();
        }
    }

    static void load() {
        try {
            // OrderedField keeps each JSON object's keys in file order.
            Runner.load(JSON.parseObject(new String(Files.readAllBytes(SESSION), StandardCharsets.UTF_8), Feature.OrderedField));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The user template written for U001 holding ROLE01 (function 人事管理, dimension 用工关系),
     * filled in: its dimension value, a data rule, a base-data rule and a field permission. With
     * errors: a forbidden user, a disabled role, an unknown dimension value, a permission item the
     * role lacks and a field of a user without a user role.
     */
    static Path user(Path file, boolean errors) throws IOException {
        MemberRoleSheet member = new MemberRoleSheet();
        member.setMemberNumber("U001");
        member.setMemberName("张三");
        member.setOrgNumber("ORG01");
        member.setOrgName("总部");
        member.setRoleNumber("ROLE01");
        member.setRoleName("人事专员");
        member.setCustomEnable("1");
        MemberRoleSheet.FunctionType function = new MemberRoleSheet.FunctionType(801L, "人事管理");
        function.getDims().add(new MemberRoleSheet.Dim(1L, 3001L, "用工关系", "dim_labor", 1, "basedata", false));
        member.setFuns(List.of(function));
        // The url points into the temp-file cache, so the workbook is read back from there rather
        // than through FileStore.
        String url = PermSheetHelper.getTemplateExcelWriter(progress -> { }, List.of(member), false).writeFile("用户权限初始化模板");
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
                XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet roles = book.getSheet(userSheet("importUserR"));
            // Row 5 is U001's row as the template wrote it. Columns are found by the keys in row
            // 1, so column positions do not matter.
            fill(roles, 5, "buorg", "ORG01【总部】；", "dim_labor", "LR01【正式】；");
            if (errors) {
                // Rows 6 to 8 are new rows: an unknown user U002, role ROLE02 and dimension value
                // LR09.
                userRole(roles, 6, "U002", "ROLE01", "LR01");
                userRole(roles, 7, "U001", "ROLE02", "LR01");
                userRole(roles, 8, "U001", "ROLE01", "LR09");
            }
            Sheet rules = book.getSheet(userSheet("importUserDr"));
            // Data on the rule and field sheets starts at row 3.
            other(rules, 3, "U001", "entitynum", "hrpi_employee", "perm", "查看", "rulenum", "DR01");
            Sheet bd = book.getSheet(userSheet("importUserBD"));
            other(bd, 3, "U001", "entitynum", "hrpi_employee", "basedataprop", "person", "rulenum", "DR02");
            Sheet fields = book.getSheet(userSheet("importUserFp"));
            other(fields, 3, "U001", "entitynum", "hrpi_employee", "fieldprop", "leavedate", "view", "允许", "edit", "不允许");
            if (errors) {
                other(rules, 4, "U001", "entitynum", "hrpi_employee", "perm", "审核", "rulenum", "DR01");
                // U002 has no row in the user-role sheet, so this field row belongs to a user
                // without a user role.
                other(fields, 4, "U002", "entitynum", "hrpi_employee", "fieldprop", "leavedate", "view", "允许", "edit", "允许");
            }
            write(book, file);
        }
        return file;
    }

    private static void userRole(Sheet sheet, int row, String user, String role, String labor) {
        fill(sheet, row, "usernum", user, "orgnum", "ORG01", "rolenum", role, "datascope", "自定义范围", "butype", "人事管理",
                "buorg", "ORG01【总部】；", "dim_labor", labor);
    }

    /**
     * Every other sheet's row starts with the same user, org, role and app, and then gets the keys
     * given.
     */
    private static void other(Sheet sheet, int row, String user, String... keyValues) {
        fill(sheet, row, "usernum", user, "orgnum", "ORG01", "rolenum", "ROLE01", "appnum", "hrpi");
        fill(sheet, row, keyValues);
    }

    private static String userSheet(String key) {
        return PermTemplateFieldMap.getTemplateName(key);
    }

    private static void write(XSSFWorkbook book, Path file) throws IOException {
        // Creates the parent folder, so tests can write into a folder that does not exist yet.
        Files.createDirectories(file.toAbsolutePath().getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            book.write(out);
        }
    }

    /**
     * The role template written for roles R1 and R2 and the employee's functions, filled in: role
     * attributes, ticked functions, dimensions, data ranges and a field permission. With errors: an
     * unknown admin group, an unknown permission item and a field row with a wrong value.
     */
    static Path role(Path file, boolean errors) throws IOException {
        String url = template(List.of(roleSheet("R1", "招聘专员"), roleSheet("R2", "薪酬专员")));
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
                XSSFWorkbook book = new XSSFWorkbook(in)) {
            // Rows 5 and 6 are the two roles in the order given to template, R1 then R2.
            Sheet roles = book.getSheet(sheet("importRoleList"));
            fill(roles, 5, "roleGroupNumber", "RG01", "roleProperty", "允许自定义", "roleCBisIntersection", "自定义范围受角色限制",
                    "useScope", "公开", "createAdminGrpNumber", "AG01", "openRangeWithView", errors ? "AG09【无】；" : "AG01【总部管理员组】；",
                    "roleRemark_zh_CN", "备注");
            fill(roles, 6, "roleGroupNumber", "RG01", "roleProperty", "不允许自定义", "roleCBisIntersection", "自定义范围不受角色限制",
                    "useScope", "公开", "createAdminGrpNumber", "AG01");
            Sheet funcs = book.getSheet(sheet("importRoleFunc"));
            // Function rows start at row 4. R1 is ticked on both rows and R2 only on the first.
            func(funcs, 4, "查看", "√", "√");
            func(funcs, 5, errors ? "删除" : "修改", "√", null);
            Sheet dims = book.getSheet(sheet("importRoleDim"));
            fill(dims, 4, "roleNumber", "R1", "roleName", "招聘专员", "buCaFuncName", "人事管理", "hrbu", "√", "joblevel", "√");
            fill(dims, 5, "roleNumber", "R2", "roleName", "薪酬专员", "buCaFuncName", "人事管理", "hrbu", "√");
            Sheet ranges = book.getSheet(sheet("importRoleDataRange"));
            fill(ranges, 5, "roleNumber", "R1", "roleName", "招聘专员", "buCaFuncName", "人事管理", "orgRange", "ORG001【总部】；",
                    "hrbu", "ORG002【分部】；", "joblevel", "P1；P2");
            fill(ranges, 6, "roleNumber", "R2", "roleName", "薪酬专员", "buCaFuncName", "人事管理", "orgRange", "ORG001【总部】；",
                    "hrbu", "不限");
            Sheet fields = book.getSheet(sheet("importRoleFp"));
            fill(fields, 3, "roleNumber", "R1", "roleName", "招聘专员", "appNum", "hrpi", "entityNum", "hrcs_permfiles",
                    "fieldNumber", errors ? "nofield" : "org", "view", errors ? "可以" : "允许", "edit", "不允许");
            write(book, file);
        }
        return file;
    }

    /**
     * The filled role template of role(file, false) with mistakes in the function, dimension and
     * data-range sheets: the first function row without its entity (R2 is ticked on the second, so
     * both roles keep an employee function), R1's required dimension 业务单元 unticked, R2's
     * dimension row left out and R2's data range on an unknown org.
     */
    static Path roleDims(Path file) throws IOException {
        // Writes the correct workbook first, then reads the file back, changes it and overwrites
        // it.
        role(file, false);
        try (InputStream in = Files.newInputStream(file); XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet funcs = book.getSheet(sheet("importRoleFunc"));
            fill(funcs, 4, "entityNum", "");
            // Row 2 holds the role numbers, so the tick lands in R2's column.
            fill(funcs, 5, column(funcs, 2, "R2"), "√");
            Sheet dims = book.getSheet(sheet("importRoleDim"));
            fill(dims, 4, "hrbu", "");
            // Row 5 of the dimension sheet is R2's row. It is removed entirely rather than
            // cleared.
            dims.removeRow(dims.getRow(5));
            fill(book.getSheet(sheet("importRoleDataRange")), 6, "orgRange", "ORG009【无】；");
            write(book, file);
        }
        return file;
    }

    /** The filled role template of role(file, false) with R1's number left out and a wrong tick in R1's function column. */
    static Path roleWithoutNumber(Path file) throws IOException {
        role(file, false);
        try (InputStream in = Files.newInputStream(file); XSSFWorkbook book = new XSSFWorkbook(in)) {
            fill(book.getSheet(sheet("importRoleList")), 5, "roleNumber", "");
            Sheet funcs = book.getSheet(sheet("importRoleFunc"));
            fill(funcs, 4, column(funcs, 2, "R1"), "x");
            write(book, file);
        }
        return file;
    }

    /** The role template written for no role, left empty. */
    static Path emptyRole(Path file) throws IOException {
        // Files.copy throws FileAlreadyExistsException when the file exists, so the target must be
        // new.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(template(List.of()))) {
            Files.copy(in, file);
        }
        return file;
    }

    /** The url of the role template that RoleTemplateExcelWriter writes for these roles. */
    private static String template(List<RoleExcel.RoleSheet> roles) {
        RoleExcel excel = new RoleExcel();
        excel.setRoleSet(roles);
        RoleTemplateExcelWriter writer = new RoleTemplateExcelWriter();
        // The five sheets are added in the same order as the template's sheet list.
        writer.addRoleSheet(sheet("importRoleList"), excel);
        writer.addFunctionItemSheet(sheet("importRoleFunc"), excel);
        writer.addDimSheet(sheet("importRoleDim"), excel);
        writer.addDataRangeSheet(sheet("importRoleDataRange"), excel);
        writer.addFieldPermSheet(sheet("importRoleFp"), excel);
        return writer.flush("角色初始化模板", 600);
    }

    private static RoleExcel.RoleSheet roleSheet(String number, String name) {
        RoleExcel.RoleSheet role = new RoleExcel.RoleSheet();
        role.setRoleNumber(number);
        role.setRoleName(new LocaleString(name));
        return role;
    }

    private static String sheet(String key) {
        return PermRoleTemplateFieldMap.getRoleTemplateName(key);
    }

    private static void func(Sheet sheet, int row, String item, String r1, String r2) {
        fill(sheet, row, "cloudNum", "HRCS", "cloudName", "HR通用云", "appNum", "hrpi", "appName", "人员信息", "entityNum", "hrpi_employee",
                "entityName", "员工", "name", item, "buCaFuncName", "人事管理");
        // the role columns: the role numbers the template put in row 2
        fill(sheet, row, column(sheet, 2, "R1"), r1);
        fill(sheet, row, column(sheet, 2, "R2"), r2);
    }

    /** Cells of a row by the keys of row 1: key, value, key, value... */
    private static void fill(Sheet sheet, int row, String... keyValues) {
        // Arguments are key, value pairs. An odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            fill(sheet, row, column(sheet, 1, keyValues[i]), keyValues[i + 1]);
        }
    }

    private static void fill(Sheet sheet, int row, int col, String value) {
        // A null value leaves the cell as the template wrote it. func relies on this to skip a
        // role's column.
        if (value == null) {
            return;
        }
        // Missing rows and cells are created, and an existing cell is overwritten in place.
        Row cells = sheet.getRow(row) == null ? sheet.createRow(row) : sheet.getRow(row);
        (cells.getCell(col) == null ? cells.createCell(col) : cells.getCell(col)).setCellValue(value);
    }

    private static int column(Sheet sheet, int row, String text) {
        for (Cell cell : sheet.getRow(row)) {
            // Formula cells are compared by their saved string result, so role columns whose
            // numbers come from formulas still match. The first match wins.
            String value = cell.getCellType() == org.apache.poi.ss.usermodel.CellType.FORMULA
                    ? cell.getStringCellValue() : cell.toString();
            if (text.equals(value)) {
                return cell.getColumnIndex();
            }
        }
        // Fails loudly when no cell matches, rather than writing into a wrong column.
        throw new IllegalArgumentException("No column " + text + " in row " + row + " of " + sheet.getSheetName());
    }
}
