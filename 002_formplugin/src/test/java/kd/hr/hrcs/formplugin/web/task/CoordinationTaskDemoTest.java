/*
 * Runs the CoordinationTaskDemo task once per batch over four hrcs_taskdemo rows, all starting in
 * status A. It checks each task's final status, its dates and its log rows. The testStatus
 * parameter sets the final status: D and F are kept, and any other value ends in E.
 */
package kd.hr.hrcs.formplugin.web.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import org.junit.jupiter.api.Test;

class CoordinationTaskDemoTest {

    /**
     * The task is run by its class name.
     */
    private static final String TASK = "kd.hr.hrcs.formplugin.web.task.CoordinationTaskDemo";

    @Test
    void runsEachTaskOfTheBatchThroughTheSteps() {
        // User 1001 is the current user; batch B1 has two tasks, B2 and B3 one each.
        Runner.load(JSON.parseObject("{\"user\": {\"id\": 1001}, \"rows\": {\"hrcs_taskdemo\": ["
                + "{\"id\": 11, \"batchno\": \"B1\", \"taskstatus\": \"A\"}, {\"id\": 12, \"batchno\": \"B1\", \"taskstatus\": \"A\"},"
                + "{\"id\": 21, \"batchno\": \"B2\", \"taskstatus\": \"A\"}, {\"id\": 31, \"batchno\": \"B3\", \"taskstatus\": \"A\"}]}}"));

        Runner.runTask(TASK, Map.of("batchNo", "B1", "testStatus", "D"));
        Runner.runTask(TASK, Map.of("batchNo", "B2", "testStatus", "F"));
        Runner.runTask(TASK, Map.of("batchNo", "B3", "testStatus", "anything else"));

        // Worked: B1 with D leaves tasks 11 and 12 at D, B2 with F leaves 21 at F, and B3 with an
        // unknown status leaves 31 at E.
        assertEquals("D", Store.load("hrcs_taskdemo", 11).getString("taskstatus"));
        assertEquals("D", Store.load("hrcs_taskdemo", 12).getString("taskstatus"));
        assertEquals("F", Store.load("hrcs_taskdemo", 21).getString("taskstatus"));
        assertEquals("E", Store.load("hrcs_taskdemo", 31).getString("taskstatus"));
        DynamicObject task = Store.load("hrcs_taskdemo", 11);
        assertNotNull(task.getDate("startdate"));
        assertNotNull(task.getDate("enddate"));

        // Each task gets one log with its final status, the current user as creator and exectype
        // B, so four tasks give four logs.
        List<DynamicObject> logs = Store.query("hrcs_tasklogdemo", new QFilter("task", "=", 11L));
        assertEquals(1, logs.size());
        assertEquals("D", logs.get(0).getString("taskstatus"));
        assertEquals(1001L, logs.get(0).getLong("creator.id"));
        assertEquals("B", logs.get(0).getString("exectype"));
        assertEquals(4, Store.query("hrcs_tasklogdemo").size());
    }
}
