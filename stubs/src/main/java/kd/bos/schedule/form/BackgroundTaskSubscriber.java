// Stand-in for the host platform: watches a task that went to the background and tells the user
// when it has ended.
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.host.Host;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class BackgroundTaskSubscriber implements Runnable {

    private final RequestContext requestContext;
    private final JobFormInfo jobFormInfo;
    private final String taskId;

    public BackgroundTaskSubscriber(RequestContext requestContext, JobFormInfo jobFormInfo, String taskId) {
        this.requestContext = requestContext;
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    /** Waits (at most a minute) for the task's end and tells the user how it ended. */
    @Override
    public void run() {
        RequestContext.set(requestContext);
        long deadline = System.currentTimeMillis() + 60_000L;
        TaskInfo task = ScheduleServiceHelper.queryTask(taskId);
        while (task != null && !task.isTaskEnd() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            task = ScheduleServiceHelper.queryTask(taskId);
        }
        Host.show("background task " + taskId + (task == null ? " is unknown" : task.isTaskEnd() ? " ended: " + task.getStatus() : " still running"));
    }
}
