/*
 * Records one status transition of a workflow node as a new hrcs_activitynodelog row. An empty
 * record is generated, and the from and to statuses, event, operator, process instance and node
 * are copied in as given.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 活动节点流转日志（hrcs_activitynodelog）
 */
public class ActivityNodeLogServiceHelper {

    private ActivityNodeLogServiceHelper() {
    }

    public static void save(String fromStatus, String toStatus, String event, long userId, long procInsId, String wfNode) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_activitynodelog");
        DynamicObject log = helper.generateEmptyDynamicObject();
        log.set("fromstatus", fromStatus);
        log.set("tostatus", toStatus);
        log.set("event", event);
        log.set("operator", userId);
        log.set("wfprocessinsid", procInsId);
        log.set("wfnode", wfNode);
        // The creation time comes from the server clock at save time, not from the caller.
        log.set("createtime", TimeServiceHelper.now());
        helper.saveOne(log);
    }
}
