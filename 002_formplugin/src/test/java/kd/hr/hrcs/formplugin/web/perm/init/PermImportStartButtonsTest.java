/*
 * Drives the buttons of the two permission import start forms, for user roles and for roles, using
 * workbooks PermInitWorkbooks writes into a temporary folder. Hidden controls are read from the
 * view's describe lines. Stop and background leave flags in HRAppCache. The background case waits
 * for the import, which keeps running after the form has closed.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.common.cache.HRAppCache;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The buttons of the import start form: start, stop, background, reupload, file links. */
class PermImportStartButtonsTest {

    /**
     * JUnit gives each test a fresh folder for the generated workbooks.
     */
    @TempDir
    Path folder;

    @BeforeEach
    void load() {
        PermInitWorkbooks.load();
    }

    private static boolean hidden(FormView view, String key) {
        // Looks for a describe line "hidden: a, b, ..."; substring(8) skips that eight-character
        // prefix, and the rest splits on comma-space into control keys.
        return view.describe().stream().anyMatch(line -> line.trim().startsWith("hidden: ") && List.of(line.trim().substring(8).split(", ")).contains(key));
    }

    @Test
    void startNeedsAFileAndTheInitPermission() throws Exception {
        FormView view = PermInitWorkbooks.openStart("hrcs_permimportstart", "userRole");
        Host.drainShown();
        view.click("btnstart");
        // With no file uploaded, start shows only the upload prompt.
        assertEquals(List.of("[hrcs_permimportstart] error: 请上传数据文件后操作。"), Host.drainShown());

        // Reloading with only user 1002 makes start fail on the user permission init right
        // instead.
        Runner.load(com.alibaba.fastjson.JSON.parseObject("{\"user\": {\"id\": 1002}}"));
        view = PermInitWorkbooks.openStart("hrcs_permimportstart", "userRole");
        Host.drainShown();
        view.click("btnstart");
        assertEquals(List.of("[hrcs_permimportstart] error: 无“权限初始化任务”的“用户权限初始化”权限，请联系管理员。"), Host.drainShown());
    }

    @Test
    void stopShowsTheStoppedLayoutAndFlagsTheUser() throws Exception {
        FormView view = PermInitWorkbooks.openStart("hrcs_permroleimportstart", "roleInit");
        Runner.upload(view, "fileupload", PermInitWorkbooks.role(folder.resolve("roles.xlsx"), false).toString());
        view.click("btnstart");
        view.click("btnstop");
        // Stop stores terminator under "currentStatus" followed by the user id, here
        // currentStatus1001.
        assertEquals("terminator", HRAppCache.get("hrcs").get("currentStatus1001", String.class));
        Runner.tick(view, "progressbarap");
        // After the next tick the stopped layout hides stop and shows reupload and flestop, and
        // serverUrl is cleared.
        assertTrue(hidden(view, "btnstop") && !hidden(view, "btnreupload") && !hidden(view, "flestop"));
        assertEquals("", view.getModel().getValue("serverUrl"));
    }

    @Test
    void aStoppedUserImportsFlagEndsWithItSoTheNextRoleImportEnds() throws Exception {
        FormView view = PermInitWorkbooks.openStart("hrcs_permimportstart", "userRole");
        Runner.upload(view, "fileupload", PermInitWorkbooks.user(folder.resolve("users.xlsx"), false).toString());
        view.click("btnstart");
        view.click("btnstop");
        Runner.tick(view, "progressbarap");
        // For the user import the stop flag is gone once the tick ends the import.
        assertNull(HRAppCache.get("hrcs").get("currentStatus1001", String.class));

        FormView role = PermInitWorkbooks.openStart("hrcs_permroleimportstart", "roleInit");
        PermInitWorkbooks.importFile(role, PermInitWorkbooks.role(folder.resolve("roles.xlsx"), false));
        // With no flag left, the role import runs to 99 percent instead of being stopped.
        assertEquals(99, ((kd.bos.form.control.ProgressBar) role.getControl("progressbarap")).getPercent());
    }

    @Test
    void backgroundClosesTheFormAndReuploadStartsOver() throws Exception {
        FormView view = PermInitWorkbooks.openStart("hrcs_permimportstart", "userRole");
        Runner.upload(view, "fileupload", PermInitWorkbooks.user(folder.resolve("users.xlsx"), false).toString());
        // After upload, start is visible and the upload area is hidden.
        assertTrue(!hidden(view, "btnstart") && hidden(view, "flefleupload"));
        Host.drainShown();
        view.click("lblfilename1");
        // The file name link downloads through the attachment download URL.
        assertTrue(Host.drainShown().get(0).startsWith("[hrcs_permimportstart] download: http://localhost/attachment/download.do?path="));

        view.click("btnreupload");
        // Reupload blanks the three file fields and the attachment panel, then shows the upload
        // area again.
        assertEquals(List.of("", "", ""), List.of(view.getModel().getValue("filename"), view.getModel().getValue("serverUrl"),
                view.getModel().getValue("clientUrl")));
        assertTrue(((kd.bos.form.control.AttachmentPanel) view.getControl("fileupload")).getAttachmentData().isEmpty());
        assertTrue(!hidden(view, "flefleupload") && hidden(view, "flestate"));

        Runner.upload(view, "fileupload", PermInitWorkbooks.user(folder.resolve("users.xlsx"), false).toString());
        view.click("btnstart");
        view.click("btnbackground");
        // Background stores a suspend key built from the record entity, permInit and the page id,
        // with the key itself as its value.
        String key = "EXPT_SUSPEND_hrcs_perminitrecord_permInit_" + view.getPageId();
        assertEquals(key, HRAppCache.get("").get(key, String.class));
        assertTrue(Host.drainShown().contains("[hrcs_permimportstart] closed"));
        // the import goes on after the form is closed
        Host.awaitBackground(60_000);
        assertEquals(1, new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper("hrcs_perminitrecord").loadSingle(9001L)
                .getDynamicObjectCollection("userdimentry").size());
    }
}
