/*
 * Runs the role import on the hrcs_permroleimportstart page, opened with "roleInit", and checks
 * what it shows and what it saves. Each test builds a workbook variant in the temporary folder and
 * imports it through PermInitWorkbooks. It then reads the results from two places: the label texts
 * in the view's description, and init record 9001 loaded with HRBaseServiceHelper. The cases cover
 * a clean import, sheet errors with the full report download, rows checked across sheets, a role
 * without a number, and an empty template.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.init.PermRoleTemplateFieldMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The role import from hrcs_permroleimportstart: a filled role template read, checked and saved in the record. */
class PermRoleImportTest {

    /**
     * JUnit gives each test a fresh directory, so each test writes its own roles.xlsx without
     * colliding with another's.
     */
    @TempDir
    Path folder;

    @BeforeEach
    void load() {
        // Runs before every test, so each import starts from the same data. Record 9001, which the
        // assertions load, depends on this.
        PermInitWorkbooks.load();
    }

    /**
     * Takes the first description line that contains "controls:" and keeps only the value between
     * "key=" and the next comma. For example, "controls: a=1, lblfailcount21=0, b=2" with key
     * lblfailcount21 gives "0". The required space or comma before the key stops "count21"
     * matching inside "lblsuccesscount21". If the key is absent, the whole line comes back
     * unchanged. If no line matches, the result is "".
     */
    private static String label(FormView view, String key) {
        return view.describe().stream().filter(line -> line.contains("controls:")).findFirst().orElse("")
                .replaceAll(".*[ ,]" + key + "=([^,]*).*", "$1");
    }

    @Test
    void roleImportSavesEveryRoleSheetIntoTheRecord() throws Exception {
        FormView view = PermInitWorkbooks.openStart("hrcs_permroleimportstart", "roleInit");
        // The false flag asks for the workbook variant without errors.
        PermInitWorkbooks.importFile(view, PermInitWorkbooks.role(folder.resolve("roles.xlsx"), false));

        // There is one success counter per sheet, with suffixes 21, 22, 23, 24 and 241, and only
        // sheet 241 expects a single row.
        assertEquals(List.of("2", "2", "2", "2", "1"), List.of(label(view, "lblsuccesscount21"), label(view, "lblsuccesscount22"),
                label(view, "lblsuccesscount23"), label(view, "lblsuccesscount24"), label(view, "lblsuccesscount241")));
        assertEquals("0", label(view, "lblfailcount21"));
        // With no failures, the download-all button is listed among the hidden controls.
        assertTrue(view.describe().stream().anyMatch(line -> line.contains("hidden:") && line.contains("btndownall")));
        assertEquals("", view.getModel().getValue("serverUrl"));
        DynamicObject record = new HRBaseServiceHelper("hrcs_perminitrecord").loadSingle(9001L);
        assertEquals(List.of("R1", "R2"), record.getDynamicObjectCollection("rolebaseentry").stream()
                .map(row -> row.getString("rbase_number")).collect(Collectors.toList()));
        // the option texts are kept as their values: 允许自定义, 自定义范围受角色限制, 公开
        DynamicObject r1 = record.getDynamicObjectCollection("rolebaseentry").get(0);
        assertEquals(List.of("1", "1", "2"), List.of(r1.getString("rbase_property"), r1.getString("rbase_isintersection"),
                r1.getString("rbase_usescope")));
        assertEquals(3, record.getDynamicObjectCollection("rolefuncentry").size());
        assertEquals(3, record.getDynamicObjectCollection("roledimentry").size());
        // The first data-range row keeps its three dimension values in sheet order.
        assertEquals(List.of("200000", "P1", "P2"), record.getDynamicObjectCollection("roledataentry").get(0)
                .getDynamicObjectCollection("roledatavalentry").stream().map(row -> row.getString("rdata_dimval")).collect(Collectors.toList()));
        assertEquals("org", record.getDynamicObjectCollection("rolefieldentry").get(0).getString("rfield_propkey"));

        // closing hands the outcome to the page it was opened from
        view.close();
        // The value comes from the cache of the page now on top under the key "success", so it can
        // only be read after close.
        assertEquals("success", Host.top().getPageCache().get("success"));
    }

    @Test
    void roleErrorsAreCountedKeptOnTheRecordAndReported() throws Exception {
        FormView view = PermInitWorkbooks.openStart("hrcs_permroleimportstart", "roleInit");
        // The true flag builds the same workbook with errors, which are expected on sheets 21 and
        // 241.
        PermInitWorkbooks.importFile(view, PermInitWorkbooks.role(folder.resolve("roles.xlsx"), true));

        assertEquals("1", label(view, "lblfailcount21"));
        assertEquals("1", label(view, "lblfailcount241"));
        DynamicObject record = new HRBaseServiceHelper("hrcs_perminitrecord").loadSingle(9001L);
        assertEquals("公开范围（查看）的管理员组AG09不存在", record.getDynamicObjectCollection("rolebaseentry").get(0).getString("rbase_errormsg"));
        assertEquals("业务对象下不存在该权限项", record.getDynamicObjectCollection("rolefuncrowerrorentry").get(0).getString("rfuncrow_errormsg"));

        // the full report: the uploaded sheets with the error reasons in a first column
        String url = (String) view.getModel().getValue("allerrorurl");
        // Clears earlier messages, so the check after the click sees only what the click shows.
        Host.drainShown();
        view.click("btndownall");
        assertTrue(Host.drainShown().contains("[hrcs_permroleimportstart] download: " + url));
        // The reason sits in column 0 and the role number in column 1, so every uploaded column is
        // shifted right by one.
        List<List<String>> roles = PermInitWorkbooks.rows(url, PermRoleTemplateFieldMap.getRoleTemplateName("importRoleList"), 5);
        assertEquals("公开范围（查看）的管理员组AG09不存在", roles.get(0).get(0));
        assertEquals("R1", roles.get(0).get(1));
        assertFalse(roles.get(1).isEmpty());
        List<List<String>> fields = PermInitWorkbooks.rows(url, PermRoleTemplateFieldMap.getRoleTemplateName("importRoleFp"), 3);
        // A contains check is used because the reason cell can carry more than this one message.
        assertTrue(fields.get(0).get(0).contains("业务对象下不存在该字段"));
    }

    @Test
    void dimensionAndDataRangeRowsAreCheckedAgainstTheOtherSheets() throws Exception {
        FormView view = PermInitWorkbooks.openStart("hrcs_permroleimportstart", "roleInit");
        // In this variant the dimension and data-range sheets refer to roles and dimensions that
        // the other sheets lack or reject.
        PermInitWorkbooks.importFile(view, PermInitWorkbooks.roleDims(folder.resolve("roles.xlsx")));

        // Sheets 23 and 24 each count two failures.
        assertEquals(List.of("2", "2"), List.of(label(view, "lblfailcount23"), label(view, "lblfailcount24")));
        DynamicObject record = new HRBaseServiceHelper("hrcs_perminitrecord").loadSingle(9001L);
        assertEquals("维度【业务单元】为必选维度，请勾选", record.getDynamicObjectCollection("roledimentry").get(0).getString("rdim_errormsg"));
        assertEquals("缺少该角色在此职能类型下的维度，请补充",
                record.getDynamicObjectCollection("roledimrowerrorentry").get(0).getString("rdimrow_errormsg"));
        // Both reasons for the data row are joined in one message, separated by a semicolon.
        assertEquals("【角色维度】中不存在该角色在此职能类型下的维度，或导入失败，请检查；业务组织ORG009不存在",
                record.getDynamicObjectCollection("roledataentry").get(1).getString("rdata_errormsg"));
        // the function row without its entity is left out and reported in the full report
        assertEquals(2, record.getDynamicObjectCollection("rolefuncentry").size());
        List<List<String>> funcs = PermInitWorkbooks.rows((String) view.getModel().getValue("allerrorurl"),
                PermRoleTemplateFieldMap.getRoleTemplateName("importRoleFunc"), 5);
        assertEquals("业务对象编码为必填项，不允许为空", funcs.get(0).get(0));
    }

    @Test
    void aRoleWithoutNumberIsReportedInTheColumnOfAWrongTick() throws Exception {
        FormView view = PermInitWorkbooks.openStart("hrcs_permroleimportstart", "roleInit");
        // The workbook holds a role row with no number.
        PermInitWorkbooks.importFile(view, PermInitWorkbooks.roleWithoutNumber(folder.resolve("roles.xlsx")));

        DynamicObject record = new HRBaseServiceHelper("hrcs_perminitrecord").loadSingle(9001L);
        // The role without a number is not saved, so the first saved role row is R2.
        assertEquals("R2", record.getDynamicObjectCollection("rolebaseentry").get(0).getString("rbase_number"));
        assertTrue(record.getDynamicObjectCollection("rolefunccolerrorentry").get(0).getString("rfunccol_errormsg")
                .contains("存在错误数据，请按要求打√选择权限项【角色基本信息】中不存在当前角色"));
    }

    @Test
    void anEmptyTemplateEndsTheImportWithNothingCounted() throws Exception {
        FormView view = PermInitWorkbooks.openStart("hrcs_permroleimportstart", "roleInit");
        PermInitWorkbooks.importFile(view, PermInitWorkbooks.emptyRole(folder.resolve("roles.xlsx")));

        // An empty template stops the progress label at "99%" and leaves the success counter at
        // "0".
        assertEquals(List.of("99%", "0"), List.of(label(view, "lblprogress"), label(view, "lblsuccesscount21")));
    }
}
