// Stand-in for the host platform: runs a job behind the progress form sch_taskprogress (modal), whose
// plug-in dispatches the job given as JSON under "sch_clientjobinfo"; when the task has ended the
// progress form returns the task's state as JSON under "taskinfo" to the close call-back.
package kd.bos.schedule.form;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class JobForm {

    private JobForm() {
    }

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        jobFormInfo.setRootPageId(view.getFormShowParameter().getRootPageId());
        jobFormInfo.setParentPageId(view.getPageId());
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sch_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(jobFormInfo.getCaption() != null ? jobFormInfo.getCaption() : jobFormInfo.getJobInfo().getName());
        showParameter.getCustomParams().put("sch_clientjobinfo", SerializationUtils.toJsonString(jobFormInfo));
        showParameter.setCloseCallBack(jobFormInfo.getCloseCallBack());
        view.showForm(showParameter);
    }
}
