// Stand-in for the host platform: the base of scheduled tasks; the runner's "task" step calls
// execute with the current request context and the step's parameters, the scheduler
// (ScheduleServiceHelper.dispatch) with the job's, after giving the task its id. What the task
// reports is kept with its id.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public abstract class AbstractTask {

    protected String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void feedbackProgress(int progress) {
        ScheduleServiceHelper.feedback(taskId, progress, null, null);
    }

    /** Progress in percent, a description, and custom data added to the task's data. */
    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        ScheduleServiceHelper.feedback(taskId, progress, desc, customData);
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        ScheduleServiceHelper.feedback(taskId, null, null, customData);
    }
}
