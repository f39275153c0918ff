// Stand-in for the host platform: the plug-in of the task progress form sch_taskprogress. On open
// it dispatches the job of the custom parameter "sch_clientjobinfo" (a JobFormInfo as JSON); each
// tick of its bar shows the task's progress, and once the task has ended the form returns
// {"taskinfo": the TaskInfo as JSON} and closes. A click on the bar runs the job's click class.
package kd.bos.schedule.form;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class TaskProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final String BAR = "progressbar";

    @Override
    public void registerListener(EventObject e) {
        ProgressBar bar = getControl(BAR);
        bar.addProgressListener(this);
        addClickListeners(BAR);
    }

    @Override
    public void afterBindData(EventObject e) {
        String json = (String) getView().getFormShowParameter().getCustomParams().get("sch_clientjobinfo");
        Map<?, ?> jobFormInfo = SerializationUtils.fromJsonString(json, Map.class);
        JobInfo jobInfo = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(jobFormInfo.get("jobInfo")), JobInfo.class);
        getPageCache().put("taskId", ScheduleServiceHelper.dispatch(jobInfo));
        getPageCache().put("clickClassName", (String) jobFormInfo.get("clickClassName"));
        ((ProgressBar) getControl(BAR)).start();
    }

    @Override
    public void onProgress(ProgressEvent e) {
        TaskInfo task = ScheduleServiceHelper.queryTask(getPageCache().get("taskId"));
        e.setProgress(task.getProgress());
        if (task.isTaskEnd()) {
            ((ProgressBar) getControl(BAR)).stop();
            Map<String, Object> result = new HashMap<>();
            result.put("taskinfo", SerializationUtils.toJsonString(task));
            getView().returnDataToParent(result);
            getView().close();
        }
    }

    @Override
    public void click(EventObject evt) {
        String className = getPageCache().get("clickClassName");
        if (className == null) {
            return;
        }
        try {
            AbstractTaskClick click = (AbstractTaskClick) TypesContainer.getOrRegister(className).getDeclaredConstructor().newInstance();
            click.click(getView(), ScheduleServiceHelper.queryTask(getPageCache().get("taskId")));
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot create click class " + className, ex);
        }
    }
}
