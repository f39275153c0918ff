/*
 * Tests the export progress form as opened from a permission init record form. Each Runner.tick on
 * the progress bar advances one step: the first dispatches the task named by taskClassName, and
 * later ticks poll it until it ends. On success the form downloads, closes and returns to the
 * opener. The tests cover success, a task that throws, a class that cannot run, missing parameters
 * and cancel.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PermExportProgressPluginTest {

    @BeforeEach
    void load() {
        // One user and one init record row, 900, are all the data these tests need.
        Runner.load(JSON.parseObject("{\"user\": {\"id\": 1001}, \"rows\": {\"hrcs_perminitrecord\": [{\"id\": 900, \"number\": \"INIT-900\"}]}}"));
    }

    /** The record form (PermInitTemplatePlugin) opens the export progress form with the given params, call-back "exportUrl". */
    private static FormView[] openProgress(Map<String, Object> params) {
        FormView record = Runner.open("hrcs_perminitrecord", OperationStatus.EDIT, 900L, null);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hrcs_exportprogress");
        params.forEach(parameter::setCustomParam);
        // The close call-back names PermInitTemplatePlugin with action exportUrl, so the record
        // form handles the progress form's close.
        parameter.setCloseCallBack(new CloseCallBack(PermInitTemplatePlugin.class.getName(), "exportUrl"));
        record.showForm(parameter);
        // Discards the messages from opening, so each tick's list holds only that tick's output.
        Host.drainShown();
        // Index 0 is the opener and index 1 is the progress form now on top.
        return new FormView[] {record, Host.top()};
    }

    private static List<String> tick(FormView view) {
        // Fires the progress bar's timer once and returns the messages that step produced.
        Runner.tick(view, "progressbarap");
        return Host.drainShown();
    }

    private static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void dispatchesTheTaskThenReportsItsProgressThenDownloadsAndReturnsTheTaskToTheOpener() {
        FormView[] views = openProgress(Map.of("entityname", "hrcs_perminitrecord", "taskClassName", DemoPermExportTask.class.getName()));
        FormView progress = views[1];
        assertEquals("正在导出hrcs_perminitrecord，完成后将自动下载", ((Label) progress.getControl("listname")).getText());

        // The first tick dispatches the task. It reports COMPLETED, and its id task1 is kept in
        // the page cache under export_taskid.
        assertTrue(has(tick(progress), "ran as task1: COMPLETED"));
        assertEquals("task1", progress.getPageCache().get("export_taskid"));

        List<String> second = tick(progress);
        // The task reported 40 of 100, yet the bar reads 99 on this poll.
        assertEquals(99, ((ProgressBar) progress.getControl("progressbarap")).getPercent());
        assertEquals("解析中", ((Label) progress.getControl("inittips")).getText());
        assertTrue(has(second, "control progressdatas changed"));

        // The third tick finds the task ended. The form downloads the file and writes an app log,
        // then closes and hands control back to the opener.
        List<String> third = tick(progress);
        assertTrue(progress.isClosed());
        assertSame(views[0], Host.top());
        assertTrue(has(third, "[hrcs_exportprogress] returns"));
        assertTrue(has(third, "[hrcs_exportprogress] download: tempfile/hrcs_perminitrecord.xlsx"));
        assertTrue(has(third, "app log hrcs_exportperm: 下载引出结果 - 下载引出结果成功，共1条数据"));
        // the opener's closed call-back reads exportUrl from the ended task's data
        assertTrue(has(third, "[hrcs_perminitrecord] download: tempfile/hrcs_perminitrecord.xlsx"));
    }

    @Test
    void aFailedExportShowsItsMessageAndStopsTheBar() {
        FormView progress = openProgress(Map.of("entityname", "hrcs_perminitrecord", "taskClassName", DemoPermExportTask.class.getName(),
                "failWith", "没有可导出的角色"))[1];
        // The first tick only dispatches; the task's exception message surfaces as an error on the
        // second.
        tick(progress);
        assertTrue(has(tick(progress), "error: 没有可导出的角色"));
        // The bar stops but the form stays open, so the user can read the error.
        assertFalse(((ProgressBar) progress.getControl("progressbarap")).isRunning());
        assertFalse(progress.isClosed());
    }

    @Test
    void aTaskThatCannotRunEndsFailed() {
        FormView progress = openProgress(Map.of("entityname", "hrcs_perminitrecord", "taskClassName", "kd.hr.hrcs.NoSuchTask"))[1];
        // An unknown class makes the dispatched task end FAILED on the first tick; the next tick
        // shows the general export failure message.
        assertTrue(has(tick(progress), "FAILED"));
        assertTrue(has(tick(progress), "导出失败，请查日志分析"));
    }

    @Test
    void missingParametersDispatchNothing() {
        FormView progress = openProgress(Map.of("taskClassName", DemoPermExportTask.class.getName()))[1];
        // Without entityname the first tick only reports the missing param. Later ticks dispatch
        // nothing, and the bar stays at 0.
        assertTrue(has(tick(progress), "请传入参数：entityname"));
        List<String> later = tick(progress);
        assertFalse(has(later, "ran as"));
        assertEquals(0, ((ProgressBar) progress.getControl("progressbarap")).getPercent());
    }

    @Test
    void cancelTellsTheOpenerAndCloses() {
        FormView progress = openProgress(Map.of("entityname", "hrcs_perminitrecord", "taskClassName", DemoPermExportTask.class.getName()))[1];
        // Cancel tells the opener the export was stopped, then closes without any download.
        progress.click("btncancel");
        List<String> shown = Host.drainShown();
        assertTrue(has(shown, "[hrcs_perminitrecord] success: 导出数据已被终止。"));
        assertTrue(progress.isClosed());
        assertFalse(has(shown, "[hrcs_perminitrecord] download"));
    }
}
