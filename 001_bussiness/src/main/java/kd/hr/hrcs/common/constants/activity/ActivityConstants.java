package kd.hr.hrcs.common.constants.activity;

/**
 * 活动常量
 */
public interface ActivityConstants {

    /** 活动流转方式（hrcs_activity.flowparam）：选择处理人流转 */
    Integer FLOW_BY_HANDLE = 1;

    /** 活动流转方式：自动流转 */
    Integer FLOW_BY_AUTO = 0;
}
