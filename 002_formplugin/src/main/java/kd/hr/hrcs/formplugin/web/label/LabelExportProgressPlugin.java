/*
 * Runs a progress form for a background export: the first progress-bar tick builds a realtime job
 * from the form's custom parameters, dispatches it through the schedule service, and stores the
 * task id and the serialized JobFormInfo in the page cache. Later ticks poll the task, show at
 * most 99 percent until it ends, and show the task's "desc" text. On completion, flags in the page
 * cache split the work across two ticks: the first holds the bar at 99, and the second returns the
 * task info to the parent, downloads the file, closes the form and writes an operation log. The
 * cancel and background buttons both close the form, and the background button also registers the
 * task for background monitoring.
 */
package kd.hr.hrcs.formplugin.web.label;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.util.ImportOperationLog;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.label.LblStrategyConstants;

/**
 * description: 导出数据进度插件
 */
public class LabelExportProgressPlugin extends AbstractFormPlugin implements ProgresssListener, LblStrategyConstants {
    /**
     * Key under which the current RequestContext is placed in the job parameters.
     */
    private static final String CUSTOM_PARAM_CONTEXT = "requestcontext";
    private static final String CUSTOM_PARAM_ENTITY_NAME = "entityname";
    private static final String CACHE_KEY_JOB_FORM_INFO = "export_jobforminfo";
    /**
     * Page-cache key for the dispatched task id; getTaskId also looks for it among the custom
     * params, so a caller can attach the form to an existing task.
     */
    private static final String CACHE_KEY_TASK_ID = "export_taskid";
    private static final String TASK_CLASS = "taskClassName";
    /**
     * The start and finish flags are stored as "true"/"false" strings in the page cache, and a
     * blank value reads as false.
     */
    private static final String CACHE_KEY_IS_START = "isstart";
    private static final String CACHE_KEY_IS_FINISHED = "isfinished";
    private static final String KEY_PROGRESSBAR = "progressbarap";
    private static final String KEY_BILL_NAME = "listname";
    private static final String KEY_TOTAL = "total";
    private static final String KEY_INIT_TIPS = "inittips";
    private static final String KEY_PROGRESS_DATA = "progressdatas";
    private static final String KEY_BACK_GROUND = "background";

    /**
     * Checks entityname first and then taskClassName, shows an error for the first one that is
     * blank and returns false; buildJobFormInfo then returns null and nothing is dispatched.
     */
    private boolean checkCustomParams() {
        if (StringUtils.isBlank(getEntityName())) {
            getView().showErrorNotification(
                    String.format(ResManager.loadKDString("请传入参数：%s", "ExportDataProgressFormPlugin_0", "hrmp-hbp-formplugin", new Object[0]), CUSTOM_PARAM_ENTITY_NAME));
            return false;
        }
        if (StringUtils.isBlank(getTaskClass())) {
            getView().showErrorNotification(
                    String.format(ResManager.loadKDString("请传入参数：%s", "ExportDataProgressFormPlugin_0", "hrmp-hbp-formplugin", new Object[0]), TASK_CLASS));
            return false;
        }
        return true;
    }

    private String getEntityName() {
        return (String) getView().getFormShowParameter().getCustomParam(CUSTOM_PARAM_ENTITY_NAME);
    }

    private String getTaskClass() {
        return (String) getView().getFormShowParameter().getCustomParam(TASK_CLASS);
    }

    /**
     * A task id passed in the custom params wins over the cached one, so a reopened form follows
     * that task and onProgress will not dispatch a new one.
     */
    private String getTaskId() {
        if (getView().getFormShowParameter().getCustomParams().containsKey(CACHE_KEY_TASK_ID)) {
            return (String) getView().getFormShowParameter().getCustomParam(CACHE_KEY_TASK_ID);
        }
        return getPageCache().get(CACHE_KEY_TASK_ID);
    }

    private void putTaskId(String taskId) {
        getPageCache().put(CACHE_KEY_TASK_ID, taskId);
    }

    private boolean isStart() {
        String start = getPageCache().get(CACHE_KEY_IS_START);
        if (StringUtils.isBlank(start)) {
            return false;
        }
        return Boolean.parseBoolean(start);
    }

    private void setStart(boolean start) {
        getPageCache().put(CACHE_KEY_IS_START, String.valueOf(start));
    }

    private boolean isFinished() {
        String finished = getPageCache().get(CACHE_KEY_IS_FINISHED);
        if (StringUtils.isBlank(finished)) {
            return false;
        }
        return Boolean.parseBoolean(finished);
    }

    private void setFinished(boolean finished) {
        getPageCache().put(CACHE_KEY_IS_FINISHED, String.valueOf(finished));
    }

    /**
     * Returns null when a required custom param is missing. Otherwise the job runs as the current
     * user and language, under the form's service app, with the class named by taskClassName.
     */
    private JobFormInfo buildJobFormInfo() {
        if (!checkCustomParams()) {
            return null;
        }
        JobInfo jobInfo = new JobInfo();
        jobInfo.setName(String.format(ResManager.loadKDString("导出 - %s", "ExportDataProgressFormPlugin_1", "hrmp-hbp-formplugin", new Object[0]), getEntityName()));
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId(getView().getFormShowParameter().getServiceAppId());
        jobInfo.setTaskClassname((String) getView().getFormShowParameter().getCustomParam(TASK_CLASS));
        Map<String, Object> params = new HashMap<>();
        params.put(CUSTOM_PARAM_CONTEXT, RequestContext.get());
        params.put("parentpageid", getView().getFormShowParameter().getParentPageId());
        params.put("EXPORT_LIST_TYPE", getView().getFormShowParameter().getCustomParam("EXPORT_LIST_TYPE"));
        jobInfo.setParams(params);
        // All custom params of the form are added to the job params after the three fixed entries.
        jobInfo.getParams().putAll(getView().getFormShowParameter().getCustomParams());

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setParentPageId(getView().getFormShowParameter().getParentPageId());
        jobFormInfo.setRootPageId(getView().getFormShowParameter().getRootPageId());
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.getParams().putAll(getView().getFormShowParameter().getCustomParams());
        // A close callback given by the caller is reused; otherwise a default export callback with
        // action id "background_actionid" is set.
        if (getView().getFormShowParameter().getCloseCallBack() != null) {
            jobFormInfo.setCloseCallBack(getView().getFormShowParameter().getCloseCallBack());
        } else {
            CloseCallBack closeCallBack = new CloseCallBack("kd.bos.form.plugin.expt.ExportCallBack", "background_actionid");
            jobFormInfo.setCloseCallBack(closeCallBack);
        }
        jobFormInfo.setClickClassName("kd.bos.form.plugin.expt.ExportTaskClick");
        return jobFormInfo;
    }

    /**
     * A null argument removes the cached entry, so a later getJobFormInfo rebuilds the info from
     * the custom params.
     */
    private void putJobFormInfo(JobFormInfo jobFormInfo) {
        if (jobFormInfo == null) {
            getPageCache().remove(CACHE_KEY_JOB_FORM_INFO);
        } else {
            String jobFormInfoStr = SerializationUtils.toJsonString(jobFormInfo);
            getPageCache().put(CACHE_KEY_JOB_FORM_INFO, jobFormInfoStr);
        }
    }

    /**
     * The progress bar reports ticks to onProgress, and both buttons route to click.
     */
    @Override
    public void registerListener(EventObject e) {
        ProgressBar progressbar = this.getControl(KEY_PROGRESSBAR);
        progressbar.addProgressListener(this);
        addClickListeners("btncancel", KEY_BACK_GROUND);
    }

    /**
     * Sets the title and starts the bar. When a task id is already known, for example on
     * reopening, it also shows that task's current progress and details at once instead of waiting
     * for a tick.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        Label title = this.getControl(KEY_BILL_NAME);
        String text = String.format(ResManager.loadKDString("正在导出%s，完成后将自动下载", "ExportDataProgressFormPlugin_2", "hrmp-hbp-formplugin", new Object[0]), getEntityName());
        title.setText(text);
        startBar();

        //重新打开单据时的生效
        String taskId = getTaskId();
        if (StringUtils.isNotBlank(taskId)) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            int progress = taskInfo.getProgress();
            // The value is capped at 99 so that 100 is only shown by complete. Example: the task
            // reports 100 but has not ended, so the bar shows 99.
            if (progress >= 100) {
                progress = 99;
            }

            ProgressBar bar = (ProgressBar) this.getView().getControl(KEY_PROGRESSBAR);
            bar.setPercent(progress);
            showExportDetails(taskInfo);
        }
    }

    /**
     * The start flag is read before it is set to true, so only the very first tick without a task
     * id dispatches. If dispatch fails for missing params, the task id stays blank and later ticks
     * return at the blank check without retrying.
     */
    @Override
    public void onProgress(ProgressEvent evt) {
        String taskId = getTaskId();
        boolean start = isStart();
        setStart(true);
        if (!start && StringUtils.isBlank(taskId)) {
            //首次进度回调时派发任务
            dispatchTask();
            return;
        }
        if (StringUtils.isBlank(taskId)) {
            return;
        }
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        // An ended task goes to complete, including a failed one; otherwise the polled progress
        // drives the bar.
        if (taskInfo.isTaskEnd()) {
            complete(taskInfo, evt);
        } else {
            int progress = taskInfo.getProgress();
            if (progress >= 100) {
                progress = 99;
            }
            evt.setProgress(progress);
            showExportDetails(taskInfo);
        }
    }

    private void startBar() {
        ProgressBar bar = (ProgressBar) this.getView().getControl(KEY_PROGRESSBAR);
        bar.start();
    }

    private void stopBar() {
        ProgressBar bar = (ProgressBar) this.getView().getControl(KEY_PROGRESSBAR);
        bar.stop();
    }

    /**
     * Clears the task's link to this progress page before closing the view.
     */
    private void closeForm() {
        TaskClientProxy.setProgressPageId(getTaskId(), "");
        getView().close();
    }

    /**
     * Caches the returned task id and the JobFormInfo; the background button later reuses both
     * through getTaskId and getJobFormInfo.
     */
    private void dispatchTask() {
        JobFormInfo jobFormInfo = buildJobFormInfo();
        if (jobFormInfo == null) {
            return;
        }
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        putTaskId(taskId);
        putJobFormInfo(jobFormInfo);
    }

    /**
     * Parses the task's JSON data. Only when it has a "total" entry is its "desc" shown in the
     * tips label, and the progress-data panel's metadata is updated with "gr" set to 1.
     */
    private void showExportDetails(TaskInfo taskInfo) {
        String strData = taskInfo.getData();
        if (StringUtils.isBlank(strData)) {
            return;
        }
        Map<String, Object> data = (Map<String, Object>) SerializationUtils.fromJsonString(strData, Map.class);
        if (data.isEmpty()) {
            return;
        }
        String desc = String.valueOf(data.get("desc"));
        if (data.containsKey(KEY_TOTAL)) {
            ((Label) this.getControl(KEY_INIT_TIPS)).setText(desc);
            Map<String, Object> notHidden = new HashMap<>();
            notHidden.put("gr", 1);
            this.getView().updateControlMetadata(KEY_PROGRESS_DATA, notHidden);
        }
    }

    /**
     * Packs the task as JSON plus its end flag as strings for the parent view; null input yields
     * null.
     */
    private Map<String, String> packageReturnResult(TaskInfo taskInfo) {
        if (taskInfo == null) {
            return null;
        }
        Map<String, String> result = Maps.newHashMapWithExpectedSize(2);
        String taskInfoStr = SerializationUtils.toJsonString(taskInfo);
        result.put("taskinfo", taskInfoStr);
        result.put("taskend", String.valueOf(taskInfo.isTaskEnd()));
        return result;
    }

    /**
     * The finished flag is read and then set to true, so the first call after the task ends only
     * shows 99 percent and returns, and the next tick does the final work. A FAILED status, or
     * task data whose "fail" is true with a non-blank "failmessage", shows the error and stops the
     * bar without returning data, downloading or closing.
     */
    private void complete(TaskInfo taskInfo, ProgressEvent progressEvent) {
        boolean isFinished = isFinished();
        setFinished(true);
        Map<String, Object> taskData = getTaskCustData(taskInfo);
        if (StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
            String errMsg = ResManager.loadKDString("导出失败，请查日志分析", "ExportDataProgressFormPlugin_5", "hrmp-hbp-formplugin", new Object[0]);
            getView().showErrorNotification(errMsg);
            stopBar();
            return;
        }

        if (taskData.containsKey("fail")) {
            boolean fail = (boolean) taskData.get("fail");
            String failmessage = (String) taskData.get("failmessage");
            if (fail && StringUtils.isNotBlank(failmessage)) {
                getView().showErrorNotification(failmessage);
                stopBar();
                return;
            }
        }

        if (!isFinished) {
            progressEvent.setProgress(99);
            showExportDetails(taskInfo);
            return;
        }
        // The result goes to the parent before the download and the close, and the log is written
        // last.
        getView().returnDataToParent(packageReturnResult(taskInfo));
        if (taskData.containsKey("downloadurl")) {
            String url = (String) taskData.get("downloadurl");
            if (StringUtils.isNotBlank(url)) {
                getView().download(url);
            }
        }
        progressEvent.setProgress(100);
        stopBar();
        closeForm();
        createOperationLogByExportDetail(Boolean.TRUE, taskInfo);
    }

    /**
     * The completed count comes from the task data's "complete" entry, or is "Unknown" when that
     * entry is absent. The success flag picks the success format filled with that count, or the
     * fail format, and the log is created under "hrcs_exportperm".
     */
    private void createOperationLogByExportDetail(Boolean success, TaskInfo taskInfo) {
        Map<String, Object> data = getTaskCustData(taskInfo);
        String completeCount = data.containsKey("complete") ? String.valueOf(data.get("complete")) : "Unknown";

        String opName = ImportOperationLog.OperationEnum.DOWNLOAD_FROM_VIEW_EXPORT_RESULT_SUCCESS.getOpName();
        String opDesc = success ? String.format(ImportOperationLog.OperationEnum.DOWNLOAD_FROM_VIEW_EXPORT_RESULT_SUCCESS.getOpDescFormat(), completeCount) :
                ImportOperationLog.OperationEnum.DOWNLOAD_FROM_VIEW_EXPORT_RESULT_FAIL.getOpDescFormat();
        ImportOperationLog.getInstance().createAppLog("hrcs_exportperm", opName, opDesc);
    }

    /**
     * Blank task data gives an empty map, so callers can test keys without a null check.
     */
    private Map<String, Object> getTaskCustData(TaskInfo taskInfo) {
        String strData = taskInfo.getData();
        if (StringUtils.isBlank(strData)) {
            return new HashMap<>();
        }
        return (Map<String, Object>) SerializationUtils.fromJsonString(strData, Map.class);
    }

    /**
     * Cancel notifies the parent view and sends it a form action, resets the start flag and closes
     * the form.
     */
    @Override
    public void click(EventObject evt) {
        String controlKey = ((Control) evt.getSource()).getKey();
        if ("btncancel".equals(controlKey)) {
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                parentView.showSuccessNotification(ResManager.loadKDString("导出数据已被终止。", "ExportDataProgressFormPlugin_6", "hrmp-hbp-formplugin", new Object[0]));
                this.getView().sendFormAction(parentView);
            }
            setStart(false);
            closeForm();
        } else if (KEY_BACK_GROUND.equals(controlKey)) {
            // The form is closed first. If no task has been dispatched yet, one is dispatched here
            // so there is something to run in the background.
            this.closeForm();
            String taskId = getTaskId();
            if (StringUtils.isBlank(taskId)) {
                dispatchTask();
                taskId = getTaskId();
            }
            if (!StringUtils.isBlank(taskId)) {
                TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
                // 任务尚未放入后台时才加入后台监控
                if (!TaskClientProxy.isExistTask(taskId)) {
                    JobFormInfo jobFormInfo = getJobFormInfo();
                    TaskClientProxy.addTask(getView(), jobFormInfo, taskInfo);
                    BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
                    ThreadPools.executeOnce("label-task-background-monitor", subscriber);
                }
            }
        }
    }

    /**
     * Prefers the cached serialized JobFormInfo and rebuilds it from the custom params when the
     * cache is empty; the rebuild returns null if required params are missing.
     */
    private JobFormInfo getJobFormInfo() {
        String jobFormInfoStr = getPageCache().get(CACHE_KEY_JOB_FORM_INFO);
        JobFormInfo jobFormInfo;
        if (!HRStringUtils.isEmpty(jobFormInfoStr)) {
            jobFormInfo = SerializationUtils.fromJsonString(jobFormInfoStr, JobFormInfo.class);
        } else {
            jobFormInfo = buildJobFormInfo();
        }
        return jobFormInfo;
    }

}
