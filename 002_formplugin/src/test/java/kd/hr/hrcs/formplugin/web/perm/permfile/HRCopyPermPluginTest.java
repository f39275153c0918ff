/*
 * Tests the hrcs_copyperm form and the UserCopyPermTask job, on a session loaded from
 * examples/permfile.json. The form tests open the copy form for FILE1 from the hrcs_permfiles list
 * and pick targets through the targetuser F7. They press btnok, tick the progress page, and then
 * query hrcs_userrolerelat and its dimension and data-rule stores for FILE2. The task tests
 * dispatch the job directly with hand-built parameters through ScheduleServiceHelper and search
 * the task's data text for the notice.
 */
package kd.hr.hrcs.formplugin.web.perm.permfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Copying a permission file's roles to other files, on the rows of examples/permfile.json (file 701 holds R01, custom R02 and R03). */
class HRCopyPermPluginTest {

    /**
     * This is the source file, 701 in the example rows.
     */
    private static final long FILE1 = 1000000000701L;
    /**
     * This is the target file, which already holds relation 9004 before any copy.
     */
    private static final long FILE2 = 1000000000702L;

    @BeforeEach
    void load() throws IOException {
        JSONObject session = JSON.parseObject(new String(Files.readAllBytes(Paths.get("../examples/permfile.json")), StandardCharsets.UTF_8));
        // The recorded steps are dropped, so Runner.load gets only the session data.
        session.remove("steps");
        Runner.load(session);
    }

    /**
     * Drains the shown messages while checking them, so each call sees only the messages shown
     * since the previous drain.
     */
    private static boolean shown(String text) {
        return Host.drainShown().stream().anyMatch(line -> line.contains(text));
    }

    /**
     * The copy form is opened with the permission-file list as its opener, which is why the
     * success message appears under [hrcs_permfiles].
     */
    private static FormView openCopy() {
        return Runner.open("hrcs_copyperm", OperationStatus.ADDNEW, null, Map.of("permfileId", FILE1), Runner.openList("hrcs_permfiles", null));
    }

    /**
     * Returns every user-role relation held by the given permission file.
     */
    private static List<DynamicObject> relations(long file) {
        return Store.query("hrcs_userrolerelat", new QFilter("permfile", "=", file));
    }

    @Test
    void copyGivesTheTargetTheViewableRolesWithTheCustomRangesAndTellsTheOpener() {
        FormView view = openCopy();
        assertEquals("张三(人力集团)", view.getModel().getValue("originuser"));
        // Two role rows start out selected.
        assertEquals(2, ((EntryGrid) view.getControl("rolelist")).getSelectRows().length);
        view.selectF7("targetuser", -1, List.of(FILE2));
        assertTrue(shown("targetuser shows [李四(人力集团)]"));
        view.click("btnok");
        FormView progress = Host.top();
        // A single tick of the progress page runs the copy to its end.
        Runner.tick(progress, "progressbar");
        assertTrue(shown("[hrcs_permfiles] success: 复制权限成功。") && view.isClosed());
        List<DynamicObject> copied = relations(FILE2);
        assertEquals(2, copied.size());
        // R02 is the role with a custom range. Its copied dimension group and data rule are looked
        // up through the new relation's primary key.
        DynamicObject custom = copied.stream().filter(r -> "R02".equals(r.getString("role.id"))).findFirst().orElseThrow();
        assertTrue(custom.getBoolean("customenable"));
        assertEquals("100", Store.query("hrcs_userroledimgrp", new QFilter("userrolerelat", "=", custom.getPkValue())).get(0)
                .getDynamicObjectCollection("entry").get(0).getString("dimval"));
        assertEquals(1, Store.query("hrcs_userdatarule", new QFilter("userrolerelate", "=", custom.getPkValue())).size());
        // FILE2's earlier relation 9004 is no longer among its relations once the copy has run.
        assertTrue(copied.stream().noneMatch(r -> r.getLong("id") == 9004L));
    }

    @Test
    void targetsOutsideTheUsersOrgsAreNotOfferedAndNothingIsSentWithoutTargetsOrPermission() {
        FormView view = openCopy();
        // An empty pick shows which files are offered, and only FILE2 is among them.
        view.selectF7("targetuser", -1, List.of());
        assertTrue(shown("offers [" + FILE2 + "(李四)]"));
        view.click("btnok");
        assertTrue(shown("请选择“目标用户”"));
        // Removing function permission row 931 takes away the copy permission, so the second press
        // is refused.
        Store.delete("perm_userfuncperm", List.of(931L));
        view.selectF7("targetuser", -1, List.of(FILE2));
        view.click("btnok");
        assertTrue(shown("无“用户授权”的“复制权限”权限"));
        // Neither refusal adds any relation to FILE2 beyond its earlier 9004.
        assertEquals(0, relations(FILE2).stream().filter(r -> r.getLong("id") != 9004L).count());
    }

    @Test
    void taskReportsAnErrorForAMissingTargetFile() {
        Map<String, Object> params = new HashMap<>();
        params.put("sourceUserRoleId", List.of("R01"));
        params.put("customSourceUserRoleId", "[]");
        // Id 42 has no permission file, so the task reports a missing target.
        params.put("targetUserId", List.of(42L));
        kd.bos.schedule.api.JobInfo job = new kd.bos.schedule.api.JobInfo();
        job.setTaskClassname("kd.hr.hrcs.bussiness.task.UserCopyPermTask");
        job.setParams(params);
        // The dispatch returns a task id, and the task's data text holds the notice.
        String data = ScheduleServiceHelper.queryTask(ScheduleServiceHelper.dispatch(job)).getData();
        assertTrue(data.contains("errorNotice") && data.contains("目标用户的权限档案不存在"));
    }

    @Test
    void taskLeavesTheTargetAsItWasWhenACustomRolesSourceRelationIsGone() {
        Map<String, Object> params = new HashMap<>();
        params.put("sourceUserRoleId", List.of("R01"));
        // The custom-role map points R02 at relation 9099, which does not exist.
        params.put("customSourceUserRoleId", "[{\"R02\": 9099}]");
        params.put("targetUserId", List.of(FILE2));
        kd.bos.schedule.api.JobInfo job = new kd.bos.schedule.api.JobInfo();
        job.setTaskClassname("kd.hr.hrcs.bussiness.task.UserCopyPermTask");
        job.setParams(params);
        String data = ScheduleServiceHelper.queryTask(ScheduleServiceHelper.dispatch(job)).getData();
        assertTrue(data.contains("errorNotice") && data.contains("原用户角色关系不存在"), data);
        // The failed task leaves FILE2 with only its earlier relation 9004.
        assertEquals(List.of(9004L), relations(FILE2).stream().map(r -> r.getLong("id")).toList());
    }
}
