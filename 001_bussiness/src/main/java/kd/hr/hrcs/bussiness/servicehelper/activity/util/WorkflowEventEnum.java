package kd.hr.hrcs.bussiness.servicehelper.activity.util;

/**
 * 待办任务节点流转事件（名称记入节点日志 hrcs_activitynodelog.event）
 */
public enum WorkflowEventEnum {
    /** 分配处理人 */
    ASSIGN
}
