// Stand-in for the host platform: runs a job behind a progress form. The job runs at once (the
// scheduler); when it has ended the progress form closes and the close call-back of the job form
// hears of it with the task's state as JSON under "taskinfo".
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class JobForm {

    private JobForm() {
    }

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        jobFormInfo.setRootPageId(view.getFormShowParameter().getRootPageId());
        jobFormInfo.setParentPageId(view.getPageId());
        Host.show("progress form of job " + (jobFormInfo.getCaption() != null ? jobFormInfo.getCaption() : jobFormInfo.getJobInfo().getName()));
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        Map<String, Object> result = new HashMap<>();
        result.put("taskinfo", SerializationUtils.toJsonString(ScheduleServiceHelper.queryTask(taskId)));
        if (jobFormInfo.getCloseCallBack() != null) {
            ((FormView) view).closedCallBack(jobFormInfo.getCloseCallBack(), result);
        }
    }
}
