// Stand-in for the host platform: the base of a job's click class (JobFormInfo's clickClassName),
// created by name when the user clicks the job's progress.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTaskClick {

    /** The user clicked the progress of the task; view is the form showing it. */
    public abstract void click(IFormView view, TaskInfo taskInfo);
}
