/*
 * Drives a modal export progress page. On the first progress-bar tick it submits a realtime
 * scheduled job built from the page's custom parameters, then polls that job on each later tick
 * until it ends. Its state lives in the page cache across requests: the task id, a start flag that
 * prevents a second submission, a finished flag that splits completion over two ticks, and the
 * serialized job form info. When the job ends well, the page returns the serialized task info to
 * its parent, starts the download URL the job reported, closes itself and writes an operation log.
 * On failure it shows an error and stops the bar instead.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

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
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport
public class PermExportProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * 请求上下文
     */
    private static final String CUSTOM_PARAM_CONTEXT = "requestcontext";

    /**
     * 实体名称
     */
    private static final String CUSTOM_PARAM_ENTITY_NAME = "entityname";

    /**
     * 任务表单信息缓存
     */
    private static final String CACHE_KEY_JOB_FORM_INFO = "export_jobforminfo";

    /**
     * 任务id缓存
     */
    private static final String CACHE_KEY_TASK_ID = "export_taskid";

    /**
     * 任务执行类名
     */
    private static final String TASK_CLASS = "taskClassName";

    /**
     * 是否调用过bar开始
     */
    private static final String CACHE_KEY_IS_START = "isstart";

    /**
     * 是否执行完成
     */
    private static final String CACHE_KEY_IS_FINISHED = "isfinished";

    /**
     * Progress bar control whose ticks call onProgress, which both submits and polls the job.
     */
    private static final String KEY_PROGRESSBAR = "progressbarap";

    /**
     * Label that receives the export title built from the entity name.
     */
    private static final String KEY_BILL_NAME = "listname";

    /**
     * Key in the task's data JSON; only when it is present does showExportDetails reveal the
     * details panel.
     */
    private static final String KEY_TOTAL = "total";

    /**
     * Label that receives the task's desc text once the task data contains a total.
     */
    private static final String KEY_INIT_TIPS = "inittips";

    /**
     * Panel that is made visible through a metadata update in showExportDetails.
     */
    private static final String KEY_PROGRESS_DATA = "progressdatas";

    /**
     * 校验入参
     * 存在性校验 实体编码和任务类名是必须项
     */
    private boolean checkCustomParams() {
        // Checks run in order, and the first blank parameter shows an error naming the missing key
        // and returns false. The second check is then skipped, and buildJobFormInfo yields null.
        if (StringUtils.isBlank(getEntityName())) {
            getView().showErrorNotification(String.format(
                ResManager.loadKDString("请传入参数：%s", "ExportDataProgressFormPlugin_0", "hrmp-hbp-formplugin"),
                CUSTOM_PARAM_ENTITY_NAME));
            return false;
        }
        if (StringUtils.isBlank(getTaskClass())) {
            getView().showErrorNotification(String.format(
                ResManager.loadKDString("请传入参数：%s", "ExportDataProgressFormPlugin_0", "hrmp-hbp-formplugin"),
                TASK_CLASS));
            return false;
        }
        return true;
    }

    private String getEntityName() {
        return (String)this.getView().getFormShowParameter().getCustomParam(CUSTOM_PARAM_ENTITY_NAME);
    }

    private String getTaskClass() {
        return (String)this.getView().getFormShowParameter().getCustomParam(TASK_CLASS);
    }

    /**
     * A task id passed in by the caller under export_taskid wins over the one cached after
     * dispatch. A page opened for a running job therefore shows that job's progress and polls it,
     * and never submits a new one.
     */
    private String getTaskId() {
        if (this.getView().getFormShowParameter().getCustomParams().containsKey(CACHE_KEY_TASK_ID)) {
            return (String)this.getView().getFormShowParameter().getCustomParam(CACHE_KEY_TASK_ID);
        }
        return this.getPageCache().get(CACHE_KEY_TASK_ID);
    }

    private void putTaskId(String taskId) {
        this.getPageCache().put(CACHE_KEY_TASK_ID, taskId);
    }

    /**
     * A missing or blank cache value reads as false; any other text goes through
     * Boolean.parseBoolean, so only "true" in any case counts as true.
     */
    private boolean isStart() {
        String start = this.getPageCache().get(CACHE_KEY_IS_START);
        if (StringUtils.isBlank(start)) {
            return false;
        }
        return Boolean.parseBoolean(start);
    }

    private void setStart(boolean start) {
        this.getPageCache().put(CACHE_KEY_IS_START, String.valueOf(start));
    }

    private boolean isFinished() {
        String finished = this.getPageCache().get(CACHE_KEY_IS_FINISHED);
        if (StringUtils.isBlank(finished)) {
            return false;
        }
        return Boolean.parseBoolean(finished);
    }

    private void setFinished(boolean finished) {
        this.getPageCache().put(CACHE_KEY_IS_FINISHED, String.valueOf(finished));
    }

    /**
     * Returns null when a required custom parameter is missing, and dispatchTask takes that as "do
     * not submit".
     */
    private JobFormInfo buildJobFormInfo() {
        // 参数校验
        if (!checkCustomParams()) {
            return null;
        }
        // 定时任务参数
        JobInfo jobInfo = new JobInfo();
        //任务名称
        jobInfo.setName(String.format(
            ResManager.loadKDString("导出 - %s", "ExportDataProgressFormPlugin_1", "hrmp-hbp-formplugin"),
            getEntityName()));
        // 任务类型
        jobInfo.setJobType(JobType.REALTIME);
        // 上下文
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
        // 任务类名
        jobInfo.setTaskClassname(
            (String)this.getView().getFormShowParameter().getCustomParam(PermExportProgressPlugin.TASK_CLASS));
        // 自定义参数
        Map<String, Object> params = new HashMap<>();
        // 请求上下文
        params.put(PermExportProgressPlugin.CUSTOM_PARAM_CONTEXT, RequestContext.get());
        params.put("parentpageid", this.getView().getFormShowParameter().getParentPageId());
        //导出列表导出数据
        params.put("EXPORT_LIST_TYPE", this.getView().getFormShowParameter().getCustomParam("EXPORT_LIST_TYPE"));
        jobInfo.setParams(params);
        // All custom params of the show parameter are copied in after the three explicit entries,
        // so a custom param with the same key replaces one of them. The job therefore also sees
        // entityname, taskClassName and any other data the caller passed.
        jobInfo.getParams().putAll((this.getView().getFormShowParameter().getCustomParams()));
        // 构建信息
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setParentPageId(this.getView().getFormShowParameter().getParentPageId());
        jobFormInfo.setRootPageId(this.getView().getFormShowParameter().getRootPageId());
        // 设置是否可以在后台执行
        jobFormInfo.setCanBackground(false);
        jobFormInfo.setCanStop(false);
        // The form info carries the same custom params as the job itself.
        jobFormInfo.getParams().putAll((this.getView().getFormShowParameter().getCustomParams()));
        // 回调 优先使用页面传入的回调
        if (this.getView().getFormShowParameter().getCloseCallBack() != null) {
            jobFormInfo.setCloseCallBack(this.getView().getFormShowParameter().getCloseCallBack());
        } else {
            // Without a callback from the caller, a default ExportCallBack under action id
            // background_actionid is used.
            CloseCallBack closeCallBack =
                new CloseCallBack("kd.bos.form.plugin.expt.ExportCallBack", "background_actionid");
            jobFormInfo.setCloseCallBack(closeCallBack);
        }
        jobFormInfo.setClickClassName("kd.bos.form.plugin.expt.ExportTaskClick");
        return jobFormInfo;
    }

    /**
     * The page cache holds only strings, so the form info is stored as JSON; null removes the
     * entry.
     */
    private void putJobFormInfo(JobFormInfo jobFormInfo) {
        if (jobFormInfo == null) {
            getPageCache().remove(CACHE_KEY_JOB_FORM_INFO);
        } else {
            String jobFormInfoStr = SerializationUtils.toJsonString(jobFormInfo);
            getPageCache().put(CACHE_KEY_JOB_FORM_INFO, jobFormInfoStr);
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        // Registering this plugin as progress listener is what makes bar ticks reach onProgress.
        // Without it, no job is ever dispatched.
        ProgressBar progressbar = this.getControl(KEY_PROGRESSBAR);
        progressbar.addProgressListener(this);
        this.addClickListeners("btncancel");
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // 设置列表名称字段
        Label title = this.getControl(KEY_BILL_NAME);
        String text = String.format(
            ResManager.loadKDString("正在导出%s，完成后将自动下载", "ExportDataProgressFormPlugin_2", "hrmp-hbp-formplugin"),
            getEntityName());
        title.setText(text);
        // 启动进度条
        startBar();
        //判定是否执行过
        String taskId = this.getTaskId();
        if (StringUtils.isNotBlank(taskId)) {
            // 进度信息
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            int progress = taskInfo.getProgress();
            // Progress is held at 99 here and in onProgress so that only complete() shows 100. For
            // example, a task that reports 100 but has not yet ended displays 99.
            if (progress >= 100) {
                progress = 99;
            }
            ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
            bar.setPercent(progress);
            this.showExportDetails(taskInfo);
        }
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        String taskId = this.getTaskId();
        // 假如已提交任务只初始化一次
        boolean start = this.isStart();
        // The flag is read before it is set, so only the first tick without a task id dispatches.
        // If dispatch fails validation, no id is cached, and every later tick returns at the blank
        // check below.
        this.setStart(true);
        if (!start && StringUtils.isBlank(taskId)) {
            // 提交任务
            this.dispatchTask();
            return;
        }
        if (StringUtils.isBlank(taskId)) {
            return;
        }
        // 查询任务状态
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        // 任务结束 -》 回调
        if (taskInfo.isTaskEnd()) {
            // complete runs on every tick that finds the task ended, and it needs two such ticks
            // to finish.
            this.complete(taskInfo, evt);
        } else {
            int progress = taskInfo.getProgress();
            if (progress >= 100) {
                progress = 99;
            }
            evt.setProgress(progress);
            this.showExportDetails(taskInfo);
        }

    }

    /**
     * 开始进度条
     */
    private void startBar() {
        ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
        bar.start();
    }

    /**
     * 停止进度条
     */
    private void stopBar() {
        ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
        bar.stop();
    }

    /**
     * 关闭进度页面
     */
    private void closeForm() {
        // Runs from both complete and the cancel button, and clears the progress page registered
        // for the task id before closing.
        TaskClientProxy.setProgressPageId(getTaskId(), "");
        this.getView().close();
    }

    /**
     * 提交任务
     */
    private void dispatchTask() {
        // 构建信息
        JobFormInfo jobFormInfo = this.buildJobFormInfo();
        // 参数校验
        if (jobFormInfo == null) {
            return;
        }
        // 提交任务
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        // 写入缓存
        this.putTaskId(taskId);
        this.putJobFormInfo(jobFormInfo);
    }

    /**
     * 展示导出详情
     */
    private void showExportDetails(TaskInfo taskInfo) {
        // Task data is a JSON object written by the job; blank or empty data leaves the page
        // unchanged.
        String strData = taskInfo.getData();
        if (StringUtils.isBlank(strData)) {
            return;
        }
        Map<String, Object> data = (Map<String, Object>)SerializationUtils.fromJsonString(strData, Map.class);
        if (data.isEmpty()) {
            return;
        }
        // desc becomes the text "null" when absent, but it is only shown when a total entry
        // exists.
        String desc = String.valueOf(data.get("desc"));
        if (data.containsKey(KEY_TOTAL)) {
            ((Label)this.getControl(KEY_INIT_TIPS)).setText(desc);
            // 显示进度数据面板
            Map<String, Object> notHidden = new HashMap<>(1);
            // Setting gr to 1 through a metadata update is how the progressdatas panel is made
            // visible.
            notHidden.put("gr", 1);
            this.getView().updateControlMetadata(PermExportProgressPlugin.KEY_PROGRESS_DATA, notHidden);
        }
    }

    /**
     * 打包回调结果
     */
    private Map<String, String> packageReturnResult(TaskInfo taskInfo) {
        if (taskInfo == null) {
            return null;
        }
        // The result holds the task info as JSON under taskinfo and taskend as "true" or "false".
        // This is the shape that PermInitBasePlugin.closedCallBack reads back into a TaskInfo.
        Map<String, String> result = Maps.newHashMapWithExpectedSize(2);
        // 任务信息
        String taskInfoStr = SerializationUtils.toJsonString(taskInfo);
        result.put("taskinfo", taskInfoStr);
        // 任务结束标识
        result.put("taskend", String.valueOf(taskInfo.isTaskEnd()));
        return result;
    }

    /**
     * 任务执行完成后的回调，打开下载链接
     */
    private void complete(TaskInfo taskInfo, ProgressEvent progressEvent) {
        // 假如任务已结束过 为防止再次触发回调
        boolean isFinished = this.isFinished();
        // The flag is read before it is set. The first ended tick sees false and only sets the bar
        // to 99 and shows details. The next tick sees true and returns data, downloads and closes,
        // so the page closes one tick after the job ends.
        this.setFinished(true);
        //获取自定义参数
        Map<String, Object> taskData = this.getTaskCustData(taskInfo);
        // 任务执行失败
        if (StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
            String errMsg =
                ResManager.loadKDString("导出失败，请查日志分析", "ExportDataProgressFormPlugin_5", "hrmp-hbp-formplugin");
            this.getView().showErrorNotification(errMsg);
            // The failure branches run before the finished check, so they act on any ended tick
            // whatever the flag holds. They stop the bar but leave the form open.
            this.stopBar();
            return;
        }
        // 校验导出失败
        if (taskData.containsKey("fail")) {
            // Only a true fail flag together with a non-blank message counts as failure; the cast
            // needs the fail entry to be a Boolean.
            boolean fail = (boolean)taskData.get("fail");
            String failmessage = (String)taskData.get("failmessage");
            if (fail && StringUtils.isNotBlank(failmessage)) {
                this.getView().showErrorNotification(failmessage);
                this.stopBar();
                return;
            }
        }
        // skip 防止调用关闭后 再次回调
        if (!isFinished) {
            progressEvent.setProgress(99);
            this.showExportDetails(taskInfo);
            return;
        }
        // 返回任务信息
        this.getView().returnDataToParent(this.packageReturnResult(taskInfo));
        // A download starts only when the job left a non-blank downloadurl in its data; the parent
        // receives the task info either way.
        if (taskData.containsKey("downloadurl")) {
            String url = (String)taskData.get("downloadurl");
            if (StringUtils.isNotBlank(url)) {
                this.getView().download(url);
            }
        }
        // 设置进度条进度
        progressEvent.setProgress(100);
        // 关闭进度条
        this.stopBar();
        // 关闭窗口
        this.closeForm();
        // Only the success log is written from here; it reads the complete count from the same
        // task data.
        this.createOperationLogByExportDetail(Boolean.TRUE, taskInfo);
    }

    /**
     * 写导出日志
     */
    private void createOperationLogByExportDetail(Boolean success, TaskInfo taskInfo) {
        Map<String, Object> data = this.getTaskCustData(taskInfo);
        // Without a complete entry the count reads Unknown. For example, data {complete: 12} gives
        // a description formatted with "12".
        String completeCount = "Unknown";
        if (data.containsKey("complete")) {
            completeCount = String.valueOf(data.get("complete"));
        }
        //导出后操作日志记录
        String opName = ImportOperationLog.OperationEnum.DOWNLOAD_FROM_VIEW_EXPORT_RESULT_SUCCESS.getOpName();
        String opDesc = success ? String.format(
            ImportOperationLog.OperationEnum.DOWNLOAD_FROM_VIEW_EXPORT_RESULT_SUCCESS.getOpDescFormat(), completeCount)
            : ImportOperationLog.OperationEnum.DOWNLOAD_FROM_VIEW_EXPORT_RESULT_FAIL.getOpDescFormat();
        ImportOperationLog.getInstance().createAppLog("hrcs_exportperm", opName, opDesc);
    }

    /**
     * 获取任务自定义数据
     */
    private Map<String, Object> getTaskCustData(TaskInfo taskInfo) {
        // Blank data gives an empty mutable map, so callers can use containsKey without a null
        // check.
        String strData = taskInfo.getData();
        if (StringUtils.isBlank(strData)) {
            return new HashMap<>();
        }
        return (Map<String, Object>)SerializationUtils.fromJsonString(strData, Map.class);
    }

    /**
     * 监听事件
     */
    @Override
    public void click(EventObject evt) {
        String controlKey = ((Control)evt.getSource()).getKey();
        // Cancel tells the parent the export was stopped and pushes that notification with
        // sendFormAction. It then resets the start flag and closes this page; no scheduling
        // service call is made here.
        if ("btncancel".equals(controlKey)) {
            IFormView parentView = getView().getParentView();
            if (parentView != null) {
                parentView.showSuccessNotification(
                    ResManager.loadKDString("导出数据已被终止。", "ExportDataProgressFormPlugin_6", "hrmp-hbp-formplugin"));
                getView().sendFormAction(parentView);
            }
            setStart(false);
            closeForm();
        }
    }
}
