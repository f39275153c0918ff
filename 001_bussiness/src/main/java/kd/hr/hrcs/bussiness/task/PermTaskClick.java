/*
 * Shows the outcome of a finished permission task on the page, using the msg, msgType and showTime
 * values the task stored as JSON data.
 */
package kd.hr.hrcs.bussiness.task;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;

/**
 * @desc 权限异步任务进度的点击处理：任务结束后，按任务数据 msgType 提示 msg（errorNotice 为错误提示，successNotice 为成功提示）。
 */
public class PermTaskClick extends AbstractTaskClick {

    @Override
    public void click(IFormView view, TaskInfo taskInfo) {
        // Nothing is shown while the task is still running or when it stored no data.
        if (taskInfo == null || !taskInfo.isTaskEnd() || taskInfo.getData() == null) {
            return;
        }
        Map<?, ?> data = SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
        String msg = String.valueOf(data.get("msg"));
        // A msgType other than the two known ones shows nothing.
        if ("errorNotice".equals(data.get("msgType"))) {
            view.showErrorNotification(msg);
        } else if ("successNotice".equals(data.get("msgType"))) {
            // showTime is read only for success notices; the error branch never reads it.
            view.showSuccessNotification(msg, (Integer) data.get("showTime"));
        }
    }
}
