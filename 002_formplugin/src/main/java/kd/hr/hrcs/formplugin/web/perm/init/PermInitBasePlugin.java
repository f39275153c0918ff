/*
 * Base edit plugin for permission initialization pages. It wires the template and demo buttons to
 * two empty hooks meant for subclasses, and handles the close callback of an export progress page.
 * When that callback carries action id exportUrl and a map with a taskinfo entry, the serialized
 * TaskInfo is restored. If the task ended, the exportUrl value in its data is sent to the client
 * as a download action.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.schedule.api.TaskInfo;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @Description: 权限初始化基础类
 */
@ExcludeFromJacocoGeneratedReport
public class PermInitBasePlugin extends HRDataBaseEdit {

    /**
     * Template button; a click calls showProgressForm.
     */
    protected static final String BTN_TEMPLATE = "btndowntpl";
    /**
     * 演示数据下载
     */
    protected static final String BTN_DEMO = "btndowndemo";

    /**
     * 导出文件返回校验id
     */
    protected static final String ACTION_ID_EXPORT = "exportUrl";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners(BTN_TEMPLATE, BTN_DEMO);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String eventKey = ((Control)evt.getSource()).getKey();
        switch (eventKey) {
            case BTN_TEMPLATE:
                this.showProgressForm();
                break;
            case BTN_DEMO:
                this.downloadDemo();
                break;
            default:
                break;
        }
    }

    /**
     * 演示数据下载
     */
    protected void downloadDemo() {

    }

    /**
     * 展示模版进度导出模版
     */
    protected void showProgressForm() {

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Only the exportUrl action with a map result is handled, matching the map that
        // PermExportProgressPlugin.packageReturnResult builds.
        if (HRStringUtils.equals(ACTION_ID_EXPORT, actionId) && returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>)returnData;
            if (result.containsKey("taskinfo")) {
                // 任务信息
                String taskInfoStr = (String)result.get("taskinfo");
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                this.handleTaskInfo(taskInfo);
            }
        }
    }

    protected void handleTaskInfo(TaskInfo taskInfo) {
        if (taskInfo.isTaskEnd()) {
            // The task data is parsed as a JSON object. Data that parses to null ends here, and a
            // missing or empty exportUrl entry sends nothing.
            Map<String, String> taskInfoMap = JSONObject.parseObject(taskInfo.getData(), Map.class);
            if (Objects.isNull(taskInfoMap)) {
                return;
            }
            String exportUrl = taskInfoMap.get(ACTION_ID_EXPORT);
            if (HRStringUtils.isNotEmpty(exportUrl)) {
                IClientViewProxy clientViewProxy =
                    this.getView().getService(IClientViewProxy.class);
                clientViewProxy.addAction("download", exportUrl);
            }
        } else {
            // A task that has not ended is reported as a failure to build the export URL.
            this.getView()
                .showTipNotification(ResManager.loadKDString("构建导出URL失败！", "HRMultiEntityExportPlugin_1",
                    "hrmp-hbp-formplugin", new Object[0]));
        }
    }
}
