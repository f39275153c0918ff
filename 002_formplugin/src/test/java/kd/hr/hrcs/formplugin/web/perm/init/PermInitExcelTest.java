/*
 * Tests the permission-init workbooks: the user template, the role template (empty, exported from
 * stored roles, or built from a hand-made RoleExcel), the two demo workbooks and the record
 * downloads that carry error columns. Before each test perminit-excel.json is loaded; each writer
 * returns the URL of a file in the temp-file cache, and the test reads that file back with POI
 * through FileStore. Row 1 of a sheet holds the field keys, data rows start at row 5 on the user
 * role and role sheets and at row 3 on the others, and record downloads insert an error column at
 * column 0. The helpers flatten rows, collect sheet names, turn field-map enums into their keys
 * and pull the download URL out of the host's printed lines.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.FileStore;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.mvc.form.FormView;
import kd.hr.hrcs.bussiness.service.perm.init.PermTemplateFieldMap;
import kd.hr.hrcs.formplugin.web.perm.init.excel.MemberRoleSheet;
import kd.hr.hrcs.formplugin.web.perm.init.excel.PermRoleSheetHelper;
import kd.hr.hrcs.formplugin.web.perm.init.excel.PermSheetHelper;
import kd.hr.hrcs.formplugin.web.perm.init.excel.RoleExcel;
import kd.hr.hrcs.formplugin.web.perm.init.excel.RoleRecordExcelWriter;
import kd.hr.hrcs.formplugin.web.perm.init.excel.RoleTemplateExcelWriter;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The permission-init workbooks, written to the temp-file cache and read back with POI. */
class PermInitExcelTest {

    @BeforeEach
    void load() throws Exception {
        // The fixture is decoded as UTF-8 and loaded before every test, so a test that changes a
        // stored record does not affect the next one.
        JSONObject session = JSON.parseObject(new String(Files.readAllBytes(Paths.get("../examples/perminit-excel.json")), StandardCharsets.UTF_8));
        Runner.load(session);
        // Drops what loading printed, so tests that search the printed lines see only their own
        // output.
        Host.drainShown();
    }

    private static XSSFWorkbook read(String url) throws Exception {
        // The XSSFWorkbook constructor reads the whole stream, so closing the stream here leaves
        // the returned workbook usable.
        try (InputStream in = FileStore.open(url)) {
            return new XSSFWorkbook(in);
        }
    }

    /**
     * A missing row gives an empty list rather than null; iterating a POI row skips cells that
     * were never created, so the list ends at the last created cell.
     */
    private static List<String> row(Sheet sheet, int rowIndex) {
        List<String> values = new ArrayList<>();
        Row row = sheet.getRow(rowIndex);
        if (row != null) {
            for (Cell cell : row) {
                // Formula cells yield their cached string value, because Cell.toString would
                // return the formula text; every other cell uses toString, so a blank cell gives
                // "".
                values.add(cell.getCellType() == CellType.FORMULA ? cell.getStringCellValue() : cell.toString());
            }
        }
        return values;
    }

    private static List<String> sheetNames(XSSFWorkbook workbook) {
        List<String> names = new ArrayList<>();
        workbook.forEach(sheet -> names.add(sheet.getSheetName()));
        return names;
    }

    private static RoleTemplateExcelWriter roleTemplate(RoleExcel roleExcel) {
        // A no-op progress listener, since the tests do not watch progress.
        return PermSheetHelper.getRoleTemplateExcelWriter(progress -> { }, roleExcel);
    }

    private static List<String> keys(Object[] values) {
        // Each enum constant is mapped to its key; any value that is not a UserRole, UserDr or
        // UserBD is cast to UserField, so an array of another type would throw ClassCastException.
        return Arrays.stream(values).map(value -> value instanceof PermTemplateFieldMap.UserRole ? ((PermTemplateFieldMap.UserRole) value).getKey()
                : value instanceof PermTemplateFieldMap.UserDr ? ((PermTemplateFieldMap.UserDr) value).getKey()
                : value instanceof PermTemplateFieldMap.UserBD ? ((PermTemplateFieldMap.UserBD) value).getKey()
                : ((PermTemplateFieldMap.UserField) value).getKey()).collect(Collectors.toList());
    }

    @Test
    void userTemplateHasTheFieldMapKeysAndTheViewableRoles() throws Exception {
        XSSFWorkbook workbook = read(PermSheetHelper.getTemplateExcelWriter(progress -> { }).writeFile("用户权限模板"));
        // The hidden sheet comes second, between the user role sheet and the three custom-rule
        // sheets.
        assertEquals(List.of("用户角色", "hiddenSheet", "用户自定义角色数据规则", "用户自定义角色基础资料数据范围", "用户自定义角色字段权限"), sheetNames(workbook));
        // Row 1: the field map's keys, then the dimensions (org teams by struct project).
        assertEquals(keys(PermTemplateFieldMap.UserRole.values()), row(workbook.getSheetAt(0), 1).subList(0, 11));
        // After the 11 field-map keys come the dimension columns: the org team split by struct
        // projects 1010 and 1020 with a _S suffix, then hrbuorg.
        assertEquals(List.of("adminorgteam#1010_S", "adminorgteam#1020_S", "hrbuorg"), row(workbook.getSheetAt(0), 1).subList(11, 14));
        assertEquals(keys(PermTemplateFieldMap.UserDr.values()), row(workbook.getSheetAt(2), 1));
        assertEquals(keys(PermTemplateFieldMap.UserBD.values()), row(workbook.getSheetAt(3), 1));
        assertEquals(keys(PermTemplateFieldMap.UserField.values()), row(workbook.getSheetAt(4), 1));
        // E001 (role range), E002 (custom range), ROLE02 assigned to nobody.
        Sheet userRole = workbook.getSheetAt(0);
        // Row 5 is the first data row; the ten cells run from user number to function type.
        assertEquals(List.of("E001", "张三", "HR01", "总部人力", "ROLE01", "招聘专员", "2024-01-01", "2099-12-31", "与角色范围一致", "组织管理"),
                row(userRole, 5).subList(0, 10));
        // E002 holds the same role as E001 but with a custom range, which the next check reads
        // from column 8.
        assertEquals(List.of("E002", "李四", "HR02", "华南人力", "ROLE01"), row(userRole, 6).subList(0, 5));
        assertEquals("自定义范围", userRole.getRow(6).getCell(8).getStringCellValue());
        // ROLE02 has no user, so its row only fills the role columns, with the number in column 4.
        assertEquals("ROLE02", userRole.getRow(7).getCell(4).getStringCellValue());
        // The data rule sheet starts its data at row 3 and carries E002's custom rule, ending with
        // the rule number and name.
        assertEquals(List.of("E002", "李四", "HR02", "华南人力", "ROLE01", "招聘专员", "hrpi", "人员信息", "hrpi_person", "人员", "查看", "DR01", "本部门数据"),
                row(workbook.getSheetAt(2), 3));
    }

    private static String downloaded(List<String> shown) {
        // Only a line printed by the record form counts, unlike the other lookups in this file
        // that accept a download from any form.
        return shown.stream().filter(line -> line.startsWith("[hrcs_perminitrecord] download: ")).findFirst().orElseThrow()
                .replaceAll(".*download: ", "");
    }

    @Test
    void theRecordsButtonsExportItsTemplateThroughTheProgressFormAndOfferItsDemo() throws Exception {
        // importFlag userRole makes the template button export the user template.
        FormView record = Runner.open("hrcs_perminitrecord", OperationStatus.EDIT, 7001L, Map.of("importFlag", "userRole"));
        record.click("btndowntpl");
        // The template button opens a progress form, and the export runs while its bar is ticked.
        FormView progress = Host.top();
        assertEquals("用户权限模板", progress.getFormShowParameter().getCustomParam("entityname"));
        // Three ticks of the progress bar complete the export; the app log line and the download
        // are printed only after that.
        for (int tick = 0; tick < 3; tick++) {
            Runner.tick(progress, "progressbarap");
        }
        List<String> shown = Host.drainShown();
        assertTrue(shown.contains("app log hrcs_exportperm: 下载引出结果 - 下载引出结果成功，共1条数据"));
        XSSFWorkbook template = read(downloaded(shown));
        assertEquals("用户角色", template.getSheetName(0));
        // The exported template carries the loaded user E001 in the first data row.
        assertEquals("E001", template.getSheetAt(0).getRow(5).getCell(0).getStringCellValue());

        // With importFlag roleInit the demo button gives the role demo, whose first five sheets
        // are the role sheets.
        Runner.open("hrcs_perminitrecord", OperationStatus.EDIT, 7002L, Map.of("importFlag", "roleInit")).click("btndowndemo");
        assertEquals(List.of("角色基本信息", "角色功能权限", "角色维度", "角色数据范围", "角色字段权限"),
                sheetNames(read(downloaded(Host.drainShown()))).subList(0, 5));
    }

    @Test
    void existingRolesExportIntoTheRoleTemplate() throws Exception {
        // Exports the stored roles R1 and R2; their numbers are compared as a set, so the order of
        // the two rows does not matter.
        RoleExcel roleExcel = PermRoleSheetHelper.getRole(progress -> { }, new String[]{"R1", "R2"});
        XSSFWorkbook workbook = read(roleTemplate(roleExcel).flush("角色权限", 7200));
        assertEquals(Set.of("ROLE01", "ROLE02"), Set.of(workbook.getSheetAt(0).getRow(5).getCell(0).getStringCellValue(),
                workbook.getSheetAt(0).getRow(6).getCell(0).getStringCellValue()));
        Sheet range = workbook.getSheetAt(3);
        // The data-range sheet keys: the role columns, orgRange, then one column per dimension,
        // with the org team split by struct project.
        assertEquals(List.of("roleNumber", "roleName", "buCaFuncName", "orgRange", "adminorgteam#1010_S", "adminorgteam#1020_S", "hrbuorg"), row(range, 1));
        // ROLE01's row has six cells: it ends at the second struct project column because its
        // hrbuorg cell is not created.
        assertEquals(List.of("ROLE01", "招聘专员", "组织管理", "HR01【总部人力】；", "ORG-A【销售部】；", "ORG-B【研发部】；"), row(range, 5));
        // ROLE02 has no org range, so that cell holds an empty string.
        assertEquals(List.of("ROLE02", "薪酬专员", "薪酬管理", ""), row(range, 6).subList(0, 4));
    }

    @Test
    void roleRecordDownloadsWithItsErrors() throws Exception {
        // Opens the check result for record 7002 so that Host.top() can serve as the download's
        // parent form.
        Runner.open("hrcs_perminitcheckresult", OperationStatus.ADDNEW, null, new HashMap<>(Map.of("recordId", "7002", "recordNumber", "INIT-002",
                "userRoleErrorNum", 0, "dateRuleErrorNum", 0, "bdDataRuleErrorNum", 0, "fieldErrorNum", 0)));
        Host.drainShown();
        DynamicObject record = Store.load("hrcs_perminitrecord", 7002L);
        // Puts an error on the first data-range entry and saves it, so the download reads the
        // error from the store.
        record.getDynamicObjectCollection("roledataentry").get(0).set("rdata_errormsg", "维度值不存在");
        Store.save(record);
        RoleRecordExcelWriter.downloadRecordExcel(7002L, "INIT-002", true, "角色权限", Host.top());
        String url = Host.drainShown().stream().filter(line -> line.contains("download: ")).findFirst().orElseThrow()
                .replaceAll(".*download: ", "");
        XSSFWorkbook workbook = read(url);
        // The inserted error column pushes the keys one column right, so roleNumber moves to
        // column 1.
        assertEquals("roleNumber", workbook.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
        assertEquals("角色组编码不存在", workbook.getSheetAt(0).getRow(6).getCell(0).getStringCellValue());
        // The function sheet's role columns follow the error column and read the role sheet's column B.
        assertEquals("IF(COUNTBLANK(角色基本信息!B6),\"\",TRANSPOSE(角色基本信息!B6))", workbook.getSheetAt(1).getRow(2).getCell(10).getCellFormula());
        // The formula's cached value is the role number that the shifted role sheet holds in B6.
        assertEquals("ROLE01", workbook.getSheetAt(1).getRow(2).getCell(10).getStringCellValue());
        // Data ranges: the error column is shifted in; the role without a data row gets an error row.
        Sheet range = workbook.getSheetAt(3);
        assertEquals("roleNumber", range.getRow(1).getCell(1).getStringCellValue());
        assertEquals("ROLE01", range.getRow(5).getCell(1).getStringCellValue());
        assertEquals("ORG-A【销售部】；", range.getRow(5).getCell(5).getStringCellValue());
        // The error text lands in column 0 of the entry's own row, ahead of ROLE01 in column 1 and
        // its org team value in column 5.
        assertEquals("维度值不存在", range.getRow(5).getCell(0).getStringCellValue());
        // The second role has no data row, so a row carrying only this error is generated for it.
        assertEquals("不允许自定义的角色必须设置数据范围", range.getRow(6).getCell(0).getStringCellValue());
    }

    @Test
    void roleRecordPutsEachDataRangeErrorRowUnderItsOwnRole() throws Exception {
        // Changes the fixture before loading: it adds a ROLE03 data-range entry and two row
        // errors, one for ROLE01 and one for ROLE03.
        JSONObject session = JSON.parseObject(Files.readString(Paths.get("../examples/perminit-excel.json")));
        JSONObject record = session.getJSONObject("rows").getJSONArray("hrcs_perminitrecord").getJSONObject(0);
        record.getJSONArray("roledataentry").add(JSON.parseObject("{\"rdata_rolenumber\": \"ROLE03\", \"rdata_bucafunc\": 42}"));
        record.put("roledatarowerrorentry", JSON.parseArray("[{\"rdatarow_rolenumber\": \"ROLE01\", \"rdatarow_bucafunc\": 42, \"rdatarow_errormsg\": \"缺少职能\"},"
                + " {\"rdatarow_rolenumber\": \"ROLE03\", \"rdatarow_bucafunc\": 41, \"rdatarow_errormsg\": \"缺少维度\"}]"));
        Runner.load(session);
        // The parent this time is the record list form, not the check result form.
        RoleRecordExcelWriter.downloadRecordExcel(7002L, "INIT-002", true, "角色权限", Runner.openList("hrcs_perminitrecord", null));
        String url = Host.drainShown().stream().filter(line -> line.contains("download: ")).findFirst().orElseThrow()
                .replaceAll(".*download: ", "");
        Sheet range = read(url).getSheetAt(3);
        assertEquals("ROLE01", range.getRow(5).getCell(1).getStringCellValue());
        // Each row error goes directly under its role's data row: ROLE01 in row 5 with its error
        // in row 6, then ROLE03 in row 7 with its error in row 8. An error row holds only the
        // message, the role number and the function name.
        assertEquals(List.of("缺少职能", "ROLE01", "薪酬管理"), row(range, 6));
        // The added ROLE03 entry has no org range, so the cell after its function name is empty.
        assertEquals(List.of("ROLE03", "考勤专员", "薪酬管理", ""), row(range, 7));
        assertEquals(List.of("缺少维度", "ROLE03", "组织管理"), row(range, 8));
    }

    @Test
    void emptyRoleTemplateCarriesTheKeysTheRoleImportChecks() throws Exception {
        // A null RoleExcel gives the template with its headers only.
        XSSFWorkbook workbook = read(roleTemplate(null).flush("角色模板", 7200));
        assertEquals(List.of("角色基本信息", "角色功能权限", "角色维度", "角色数据范围", "角色字段权限"), sheetNames(workbook));
        assertTrue(row(workbook.getSheetAt(0), 1).containsAll(List.of("roleNumber", "roleName_zh_CN", "roleName_en_US", "roleGroupNumber",
                "roleGroupName", "roleProperty", "roleCBisIntersection", "useScope", "createAdminGrpNumber", "createAdminGrpName",
                "openRangeWithView", "openRangeWithEdit", "roleRemark_zh_CN", "roleRemark_en_US")));
        // The key row is kept in the file but hidden by zero height.
        assertTrue(workbook.getSheetAt(0).getRow(1).getZeroHeight());
        assertEquals(List.of("cloudNum", "cloudName", "appNum", "appName", "entityNum", "entityName", "name", "buCaFuncName", "dimName"),
                row(workbook.getSheetAt(1), 1));
        // Row 2 of the function sheet: the role numbers of the role sheet, from column 9 on.
        Cell formula = workbook.getSheetAt(1).getRow(2).getCell(10);
        // With no error column the formula reads column A of the role sheet; in the record
        // download above it reads B6.
        assertEquals("IF(COUNTBLANK(角色基本信息!A7),\"\",TRANSPOSE(角色基本信息!A7))", formula.getCellFormula());
        assertEquals(List.of("roleNumber", "roleName", "buCaFuncName", "adminorgteam", "hrbuorg"), row(workbook.getSheetAt(2), 1));
        assertEquals(List.of("roleNumber", "roleName", "buCaFuncName", "orgRange", "adminorgteam#1010_S", "adminorgteam#1020_S", "hrbuorg"),
                row(workbook.getSheetAt(3), 1));
        // Row 4 of the data-range sheet names the struct projects above their columns 4 and 5.
        assertEquals(List.of("行政组织架构", "项目团队架构"), row(workbook.getSheetAt(3), 4).subList(4, 6));
        assertEquals(List.of("roleNumber", "roleName", "appNum", "appName", "entityNum", "entityName", "fieldNumber", "fieldName", "view", "edit"),
                row(workbook.getSheetAt(4), 1));
    }

    @Test
    void roleTemplateWithRolesKeepsTheRoleColumnsReadable() throws Exception {
        // Builds a RoleExcel by hand with one role, one function item ticked for that role, one
        // data range and one field permission.
        RoleExcel.RoleSheet role = new RoleExcel.RoleSheet();
        role.setRoleNumber("ROLE01");
        role.setRoleName(new LocaleString("招聘专员"));
        // The option codes set here come back as texts in row 5, columns 5 to 7: "1" → 允许自定义, "1"
        // → 自定义范围受角色限制, "2" → 公开.
        role.setRoleProperty("1");
        role.setRoleCBisIntersection("1");
        role.setUseScope("2");
        RoleExcel.FunctionItemSheet item = new RoleExcel.FunctionItemSheet();
        item.setId("P1");
        item.setName("查看");
        item.setAppNumber("hrpi");
        item.setEntityNumber("hrpi_person");
        item.setDimName("行政组织团队;业务单元");
        item.setRedDimName(List.of("行政组织团队"));
        // Linking the item to ROLE01 is what puts the tick "√" in that role's column of the
        // function sheet.
        item.setRoleSet(new LinkedHashSet<>(List.of(Pair.of("ROLE01", "招聘专员"))));
        RoleExcel.DataRangeSheet range = new RoleExcel.DataRangeSheet();
        range.setRoleNumber("ROLE01");
        range.setRoleName("招聘专员");
        MemberRoleSheet.FunctionType fun = new MemberRoleSheet.FunctionType(41L, "组织管理");
        fun.getBuOrgs().add(Pair.of("HR01", "总部人力"));
        // This is the only dimension in the given data ranges, so hrbuorg becomes column 4 and the
        // role's row shows ALL there.
        fun.getDims().add(new MemberRoleSheet.Dim(1L, 52L, "业务单元", "hrbuorg", 1, "hrbu", true));
        range.setFuns(List.of(fun));
        RoleExcel roleExcel = new RoleExcel();
        roleExcel.setRoleSet(List.of(role));
        roleExcel.setFunctionItemSet(Set.of(item));
        roleExcel.setDataRangeSet(Set.of(range));
        roleExcel.setFieldPermSet(Set.of(new RoleExcel.FieldPermSheet("ROLE01", "招聘专员", "hrpi", "人员信息", "hrpi_person", "人员",
                "mobile", "手机", true, false, null)));

        String url = roleTemplate(roleExcel).flush("角色模板", 7200);
        XSSFWorkbook workbook = read(url);
        // Number, names (zh_CN, en_US), group, then the options by their texts.
        assertEquals(List.of("ROLE01", "招聘专员", "", "", "", "允许自定义", "自定义范围受角色限制", "公开"), row(workbook.getSheetAt(0), 5).subList(0, 8));
        // The tick sits in column 9, the first role column of the function sheet.
        assertEquals("√", workbook.getSheetAt(1).getRow(4).getCell(9).getStringCellValue());
        assertEquals(List.of("ROLE01", "招聘专员", "组织管理", "HR01【总部人力】；"), row(workbook.getSheetAt(3), 5).subList(0, 4));
        // Only the dimensions of the given data ranges are columns.
        assertEquals("hrbuorg", workbook.getSheetAt(3).getRow(1).getCell(4).getStringCellValue());
        assertEquals("ALL", workbook.getSheetAt(3).getRow(5).getCell(4).getStringCellValue());
        assertEquals(List.of("ROLE01", "招聘专员", "hrpi", "人员信息", "hrpi_person", "人员", "mobile", "手机", "不允许", "允许"),
                row(workbook.getSheetAt(4), 3));

        // The streaming reader sees the formulas' saved values: the role number and name over column 9.
        Map<String, Map<Integer, String>> rows = new HashMap<>();
        // Reads the same file again with the streaming ExcelReader, which sees the formulas' saved
        // values instead of the formulas.
        try (InputStream in = FileStore.open(url)) {
            new ExcelReader().read(in, new SheetHandler() {
                @Override
                public void handleRow(ParsedRow parsed) {
                    // Only rows 0 to 3 of the function sheet are kept, keyed by the row number as
                    // a string.
                    if ("角色功能权限".equals(parsed.getSheetName()) && parsed.getRowNum() <= 3) {
                        rows.put(String.valueOf(parsed.getRowNum()), parsed.getData());
                    }
                }
            });
        }
        // Column 9 holds the role number in row 2 and the role name in row 3, both filled by the
        // formulas.
        assertEquals("ROLE01", rows.get("2").get(9));
        assertEquals("招聘专员", rows.get("3").get(9));
        // With only one role there is no value in column 10.
        assertNull(rows.get("2").get(10));
    }

    @Test
    void demoWorkbooksHaveTheirSheetsAndKeys() throws Exception {
        XSSFWorkbook workbook = read(PermSheetHelper.getDemoExcelWriter().flush("模板示例", 7200));
        // The user demo has four sheets, one fewer than the user template, which also has the
        // hidden sheet.
        assertEquals(4, workbook.getNumberOfSheets());
        assertEquals("usernum", workbook.getSheetAt(0).getRow(1).getCell(2).getStringCellValue());
        assertEquals("ROLE01", workbook.getSheetAt(0).getRow(5).getCell(6).getStringCellValue());
        // Flushing prints a "file written: " line that ends with the workbook name plus ".xlsx".
        assertTrue(Host.drainShown().stream().anyMatch(line -> line.startsWith("file written: ") && line.endsWith("模板示例.xlsx")));

        XSSFWorkbook roleDemo = read(PermSheetHelper.getRoleDemoExcelWriter().flush("角色模板示例", 7200));
        assertEquals(List.of("角色基本信息", "角色功能权限", "角色维度", "角色数据范围", "角色字段权限"), sheetNames(roleDemo));
        // Columns 2 to 4 of row 5 hold the demo role's number and its Chinese and English names.
        assertEquals(List.of("DEMO01", "演示角色", "Demo"), row(roleDemo.getSheetAt(0), 5).subList(2, 5));
        assertEquals("组织管理", roleDemo.getSheetAt(1).getRow(4).getCell(9).getStringCellValue());
    }

    @Test
    void recordWorkbookDownloadsFromTheCheckResult() throws Exception {
        // The copy into a HashMap gives the form a mutable map; the user role error count is 1.
        Map<String, Object> params = new HashMap<>(Map.of("recordId", "7001", "recordNumber", "INIT-001", "userRoleErrorNum", 1,
                "dateRuleErrorNum", 0, "bdDataRuleErrorNum", 0, "fieldErrorNum", 0));
        FormView view = Runner.open("hrcs_perminitcheckresult", OperationStatus.ADDNEW, null, params);
        view.click("btndownall");
        String url = Host.drainShown().stream().filter(line -> line.contains("download: ")).findFirst().orElseThrow()
                .replaceAll(".*download: ", "");
        XSSFWorkbook workbook = read(url);
        // The record download has the four user sheets and no hidden sheet.
        assertEquals(List.of("用户角色", "用户自定义角色数据规则", "用户自定义角色基础资料数据范围", "用户自定义角色字段权限"), sheetNames(workbook));
        Sheet userRole = workbook.getSheetAt(0);
        // Only the presence of these keys is checked, not their columns.
        assertTrue(row(userRole, 1).containsAll(List.of("usernum", "orgnum", "rolenum", "starttime", "endtime", "datascope", "butype", "buorg")));
        String all = Arrays.toString(new Object[]{row(userRole, 5), row(userRole, 6)});
        // Both rows are joined into one string, so the check holds whichever of rows 5 and 6 each
        // user and the validity error fall in.
        assertTrue(all.contains("E001") && all.contains("E002") && all.contains("有效结束时间早于开始时间"), all);
    }
}
