/*
 * Writes one hrcs_permnotice per distinct user id, all stamped with the same time, and saves them
 * in one call.
 */
package kd.hr.hrcs.bussiness.service.perm;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Tells users that their permissions changed: one notice (hrcs_permnotice) per user.
 */
public class PermNotifyService {

    public static void notifyUsers(List<Long> userIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_permnotice");
        Date now = new Date();
        // distinct drops repeated ids, so a user listed twice gets one notice.
        DynamicObject[] notices = userIds.stream().distinct().map(userId -> {
            DynamicObject notice = helper.generateEmptyDynamicObject();
            notice.set("user", userId);
            notice.set("notifytime", now);
            return notice;
        }).toArray(DynamicObject[]::new);
        // An empty list saves nothing.
        if (notices.length > 0) {
            helper.save(notices);
        }
    }
}
