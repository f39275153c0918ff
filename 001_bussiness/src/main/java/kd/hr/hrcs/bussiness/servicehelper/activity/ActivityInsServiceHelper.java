/*
 * Reads and changes rows of hrcs_activityins by id. It can fetch a row with the default or given
 * fields, read the flowparam of its activity as an integer, or replace its participant list. Each
 * call builds its own helper, and the methods share only the entity name and default field list.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 活动实例（待办任务 hrcs_activityins）服务
 */
public class ActivityInsServiceHelper {

    private static final String ENTITY = "hrcs_activityins";

    private static final String DEFAULT_FIELDS = "id,biznum,taskstatus,wfprocessinsid,wfnode,activity";

    private ActivityInsServiceHelper() {
    }

    /** 按 id 查活动实例；selectFields 为空时取默认字段；不存在返回 null。 */
    public static DynamicObject getActivityInsById(String selectFields, Long id) {
        // A null or empty selection falls back to DEFAULT_FIELDS.
        String fields = HRStringUtils.isEmpty(selectFields) ? DEFAULT_FIELDS : selectFields;
        return new HRBaseServiceHelper(ENTITY).queryOne(fields, new QFilter[] {new QFilter("id", "=", id)});
    }

    /** 活动实例所属活动的流转方式（hrcs_activity.flowparam），无则 null。 */
    public static Integer getFlowParam(Long id) {
        DynamicObject ins = new HRBaseServiceHelper(ENTITY).queryOriginalOne("activity.flowparam",
            new QFilter("id", "=", id));
        if (ins == null || ins.get("activity.flowparam") == null) {
            return null;
        }
        // The value is read as a string and parsed, so a non-numeric flowparam throws
        // NumberFormatException.
        return Integer.valueOf(ins.getString("activity.flowparam"));
    }

    /** 待办参与人改为所给人员。 */
    public static void updateParticipant(Long id, List<Long> userIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);
        DynamicObject ins = helper.loadSingle(id);
        if (ins == null) {
            return;
        }
        DynamicObjectCollection participants = ins.getDynamicObjectCollection("participants");
        // Clearing first makes the saved list exactly the given users: an empty list leaves no
        // participants, and duplicate ids are kept.
        participants.clear();
        for (Long userId : userIds) {
            // Only the id is set, so the row refers to an existing bos_user by id and no user data
            // is loaded.
            DynamicObject user = helper.generateEmptyDynamicObject("bos_user");
            user.set("id", userId);
            DynamicObject item = new DynamicObject(participants.getDynamicObjectType());
            item.set("fbasedataid", user);
            participants.add(item);
        }
        // Saves only when the instance exists; an unknown id returns at the null check without
        // writing.
        helper.saveOne(ins);
    }
}
