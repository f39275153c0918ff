/*
 * Runs the user-permission import on the hrcs_permimportstart page, opened with "userRole", using
 * a user workbook built in the temporary folder. Results are read from the view's per-sheet labels
 * and from init record 9001. The error tests download the error report and the full report through
 * their buttons, and read sheets back with PermInitWorkbooks.rows. The last test imports a
 * downloaded error report again to check that its header rows survive.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FileStore;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.init.PermTemplateFieldMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The user-permission import from hrcs_permimportstart: a filled user template read in the background, checked and saved. */
class PermUserImportTest {

    @TempDir
    Path folder;

    @BeforeEach
    void load() {
        // Resets the workbook fixture before each test, so every import writes into the same
        // record 9001.
        PermInitWorkbooks.load();
    }

    /**
     * Uses the same label extraction as the role import test: the value after "key=" up to the
     * next comma on the first "controls:" line.
     */
    static String label(FormView view, String key) {
        return view.describe().stream().filter(line -> line.contains("controls:")).findFirst().orElse("")
                .replaceAll(".*[ ,]" + key + "=([^,]*).*", "$1");
    }

    /**
     * Reads the four counters with suffixes 21 to 24 in sheet order. For example, kind
     * "lblfailcount" reads lblfailcount21 through lblfailcount24.
     */
    private static List<String> counts(FormView view, String kind) {
        return List.of(label(view, kind + "21"), label(view, kind + "22"), label(view, kind + "23"), label(view, kind + "24"));
    }

    @Test
    void userImportSavesTheRowsOfEverySheet() throws Exception {
        FormView view = PermInitWorkbooks.openStart("hrcs_permimportstart", "userRole");
        PermInitWorkbooks.importFile(view, PermInitWorkbooks.user(folder.resolve("users.xlsx"), false));

        assertEquals(List.of("1", "1", "1", "1"), counts(view, "lblsuccesscount"));
        assertEquals(List.of("0", "0", "0", "0"), counts(view, "lblfailcount"));
        // A finished import leaves the progress label at "99%".
        assertEquals("99%", label(view, "lblprogress"));
        DynamicObject record = new HRBaseServiceHelper("hrcs_perminitrecord").loadSingle(9001L);
        DynamicObject userRole = record.getDynamicObjectCollection("userdimentry").get(0);
        // The dotted path reads the id of the referenced user.
        assertEquals(1001L, userRole.getLong("dim_user.id"));
        assertEquals("ORG01", userRole.getDynamicObjectCollection("dim_orgrange").get(0).getString("fbasedataid.number"));
        assertEquals("801", userRole.getDynamicObjectCollection("userdimvalueentry").get(0).getString("dim_dimval"));
        assertEquals(4001L, record.getDynamicObjectCollection("userdataruleentry").get(0).getLong("dr_datarule.id"));
        assertEquals("person", record.getDynamicObjectCollection("userbdentry").get(0).getString("bd_propkey"));
        assertEquals("leavedate", record.getDynamicObjectCollection("userfieldentry").get(0).getString("field_propkey"));
        // a second tick finds the bar stopped
        Host.drainShown();
        // One more tick after the import finds the progress bar no longer running, which shows the
        // background read has already ended.
        kd.bos.host.Runner.tick(view, "progressbarap");
        assertEquals(List.of("progress bar progressbarap is not running"), Host.drainShown());
    }

    @Test
    void rowsWithErrorsAreCountedAndReported() throws Exception {
        FormView view = PermInitWorkbooks.openStart("hrcs_permimportstart", "userRole");
        PermInitWorkbooks.importFile(view, PermInitWorkbooks.user(folder.resolve("users.xlsx"), true));

        assertEquals(List.of("1", "1", "1", "1"), counts(view, "lblsuccesscount"));
        // Failed rows are counted apart from passed ones: sheet 21 has three failures and one
        // success.
        assertEquals(List.of("3", "1", "0", "1"), counts(view, "lblfailcount"));
        // Only the one passing user-role row is saved.
        assertEquals(1, new HRBaseServiceHelper("hrcs_perminitrecord").loadSingle(9001L).getDynamicObjectCollection("userdimentry").size());

        // the error report keeps the failed rows visible, the passed ones hidden, the reasons in column 0
        String errors = (String) view.getModel().getValue("errorclienturl");
        // Clears earlier messages, so only what the download click shows is checked.
        Host.drainShown();
        view.click("btndownerror");
        assertTrue(Host.drainShown().contains("[hrcs_permimportstart] download: " + errors));
        List<List<String>> userRoles = PermInitWorkbooks.rows(errors, PermTemplateFieldMap.getTemplateName("importUserR"), 6);
        // Each reason in the error report ends with a semicolon and a newline.
        assertEquals("该用户已禁用，不允许分配角色;\n", userRoles.get(0).get(0));
        assertEquals("该角色已禁用，不允许分配用户;\n", userRoles.get(1).get(0));
        assertEquals("【用工关系】的值“LR09”不存在，请检查数据;\n", userRoles.get(2).get(0));
        // In the error report, the rows that passed are hidden rather than removed.
        assertTrue(PermInitWorkbooks.hidden(errors, PermTemplateFieldMap.getTemplateName("importUserR"), 5));
        List<List<String>> rules = PermInitWorkbooks.rows((String) view.getModel().getValue("allerrorurl"),
                PermTemplateFieldMap.getTemplateName("importUserDr"), 3);
        // The full report also keeps passed rows, with an empty reason cell in column 0.
        assertEquals("", rules.get(0).get(0));
        assertEquals("角色无业务对象的”审核“权限项;\n", rules.get(1).get(0));
    }

    @Test
    void anErrorReportImportedAgainKeepsItsFieldCodesOverTheirColumns() throws Exception {
        FormView view = PermInitWorkbooks.openStart("hrcs_permimportstart", "userRole");
        PermInitWorkbooks.importFile(view, PermInitWorkbooks.user(folder.resolve("users.xlsx"), true));
        Path report = folder.resolve("report.xlsx");
        // The error report is copied out of the file store into the temporary folder, so it can be
        // uploaded as a new workbook.
        try (InputStream in = FileStore.open((String) view.getModel().getValue("errorclienturl"))) {
            Files.copy(in, report);
        }
        FormView again = PermInitWorkbooks.openStart("hrcs_permimportstart", "userRole");
        // A new start page is used, so the second import begins with fresh counters.
        PermInitWorkbooks.importFile(again, report);

        List<List<String>> head = PermInitWorkbooks.rows((String) again.getModel().getValue("errorclienturl"),
                PermTemplateFieldMap.getTemplateName("importUserR"), 1);
        // In the new error report, column 1 keeps the field code "usernum" above its header text,
        // so field codes survive a second import.
        assertEquals(List.of("usernum", "*工号"), List.of(head.get(0).get(1), head.get(1).get(1)));
    }
}
