// Stand-in for the host platform: the scheduler. A dispatched job's task class (an AbstractTask)
// runs at once, on the caller's thread, with the job's parameters; what it reports (progress,
// description, custom data) is kept with the task, and queryTask returns it. A task that throws
// ends FAILED, one that returns ends COMPLETED at 100 %. Task ids come from a sequence.
package kd.bos.servicehelper.schedule;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.host.Host;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class ScheduleServiceHelper {

    private static final Log LOG = LogFactory.getLog(ScheduleServiceHelper.class);
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Object>> DATA = new ConcurrentHashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private ScheduleServiceHelper() {
    }

    public static void reset() {
        TASKS.clear();
        DATA.clear();
        SEQUENCE.set(0);
    }

    /** Runs the job's task and returns the task's id. */
    public static String dispatch(JobInfo jobInfo) {
        long number = SEQUENCE.incrementAndGet();
        String taskId = "task" + number;
        TaskInfo task = new TaskInfo();
        task.setId(taskId);
        task.setJobId(jobInfo.getId() != null ? jobInfo.getId() : "job" + number);
        task.setStatus("RUNNING");
        TASKS.put(taskId, task);
        DATA.put(taskId, new LinkedHashMap<>());
        try {
            AbstractTask executor = (AbstractTask) TypesContainer.getOrRegister(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
            executor.setTaskId(taskId);
            executor.execute(RequestContext.get(), jobInfo.getParams() == null ? new HashMap<>() : new HashMap<>(jobInfo.getParams()));
            task.setProgress(100);
            task.setStatus(TaskInfo.COMPLETED);
        } catch (Exception | LinkageError e) {
            LOG.error("Task " + taskId + " (" + jobInfo.getTaskClassname() + ") failed", e);
            task.setStatus(TaskInfo.FAILED);
        }
        Host.show("job " + jobInfo.getName() + " ran as " + taskId + ": " + task.getStatus());
        return taskId;
    }

    /** The task's state (a copy), or null for an unknown id. */
    public static TaskInfo queryTask(String taskId) {
        TaskInfo task = taskId == null ? null : TASKS.get(taskId);
        if (task == null) {
            return null;
        }
        TaskInfo copy = new TaskInfo();
        copy.setId(task.getId());
        copy.setJobId(task.getJobId());
        copy.setStatus(task.getStatus());
        copy.setProgress(task.getProgress());
        copy.setDesc(task.getDesc());
        copy.setData(task.getData());
        return copy;
    }

    /** A running task reports its progress, a description and custom data (added to its data). */
    public static void feedback(String taskId, Integer progress, String desc, Map<String, Object> customData) {
        TaskInfo task = taskId == null ? null : TASKS.get(taskId);
        if (task == null) {
            return;
        }
        if (progress != null) {
            task.setProgress(progress);
        }
        if (desc != null) {
            task.setDesc(desc);
        }
        if (customData != null) {
            Map<String, Object> data = DATA.get(taskId);
            data.putAll(customData);
            task.setData(JSON.toJSONString(data));
        }
    }
}
