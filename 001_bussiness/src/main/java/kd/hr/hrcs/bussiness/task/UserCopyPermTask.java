/*
 * Copies a source user's roles to each target permission file as a scheduled task. The parameters
 * are parsed first, and the target files and source custom relations are loaded once. Then copyTo
 * runs per target, replacing that file's relations for the copied roles, and progress is reported
 * after each target. Any exception turns the outcome into an error message. Either way, the
 * outcome is stored as custom data for PermTaskClick to show.
 */
package kd.hr.hrcs.bussiness.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;

/**
 * @desc 用户复制权限异步任务：把原用户选中的角色复制给目标权限档案。
 * 普通角色按角色分配，自定义角色连同原用户角色关系的维度值组和数据规则一起复制；目标档案已有的同一角色被复制结果替换。
 * 结果放在任务数据 msg、msgType（errorNotice/successNotice）、showTime 中，由复制权限页面提示。
 */
public class UserCopyPermTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(UserCopyPermTask.class);

    /**
     * Sent as showTime with success notices only.
     */
    private static final int SHOW_TIME = 3000;

    /**
     * The three helpers are shared by every target in a run. Dimension groups and data rules hang
     * off relations through the userrolerelat and userrolerelate fields respectively.
     */
    private final HRBaseServiceHelper relateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
    private final HRBaseServiceHelper dimGrpHelper = new HRBaseServiceHelper("hrcs_userroledimgrp");
    private final HRBaseServiceHelper dataRuleHelper = new HRBaseServiceHelper("hrcs_userdatarule");

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        List<String> roleIds = new ArrayList<>();
        if (map.get("sourceUserRoleId") != null) {
            ((List<?>) map.get("sourceUserRoleId")).forEach(id -> roleIds.add(String.valueOf(id)));
        }
        // (自定义角色id, 原用户角色关系id)，序列化后每对为 {"角色id": 关系id}
        Map<String, Long> customRoles = new LinkedHashMap<>();
        // Custom roles come as a JSON array of one-key objects. For example,
        // [{"11":501},{"12":502}] yields 11→501 and 12→502 in that order. A role id given twice
        // keeps the last relation id.
        Object custom = map.get("customSourceUserRoleId");
        if (custom != null) {
            for (Object pair : JSON.parseArray(custom.toString())) {
                ((JSONObject) pair).forEach((roleId, relationId) -> customRoles.put(roleId, ((Number) relationId).longValue()));
            }
        }
        List<Long> targetIds = new ArrayList<>();
        ((List<?>) map.get("targetUserId")).forEach(id -> targetIds.add(((Number) id).longValue()));
        // Dates arrive as epoch milliseconds; an absent value leaves the relation's validity bound
        // null.
        Date startDate = toDate(map.get("startDate"));
        Date endDate = toDate(map.get("endDate"));

        Map<String, Object> data = new HashMap<>(4);
        try {
            DynamicObject[] targets = new HRBaseServiceHelper("hrcs_permfiles").query("id,user",
                    new QFilter[]{new QFilter("id", "in", targetIds)});
            // Counts distinct target ids against the files found. For ids [5,5,7], the set size is
            // 2, so two found files pass, while one missing file fails the task before anything is
            // copied.
            if (targets.length != new LinkedHashSet<>(targetIds).size()) {
                throw new KDBizException(ResManager.loadKDString("目标用户的权限档案不存在。", "UserCopyPermTask_0", "hrmp-hrcs-business"));
            }
            Map<Long, DynamicObject> sourceRelations = new HashMap<>();
            // Source relations are loaded once by the relation ids of the custom roles and shared
            // across all targets.
            for (DynamicObject relation : relateHelper.loadDynamicObjectArray(customRoles.values().toArray())) {
                sourceRelations.put(relation.getLong("id"), relation);
            }
            for (int i = 0; i < targets.length; i++) {
                copyTo(targets[i], roleIds, customRoles, sourceRelations, startDate, endDate);
                // Integer progress per finished target; with 3 targets it reports 33, 66, then
                // 100.
                feedbackProgress((i + 1) * 100 / targets.length);
            }
            // Cached permissions are cleared only after every target is done, so readers see the
            // copied roles.
            HRPermCacheMgr.clearAllCache();
            data.put("msg", ResManager.loadKDString("复制权限成功。", "UserCopyPermTask_1", "hrmp-hrcs-business"));
            data.put("msgType", "successNotice");
            data.put("showTime", SHOW_TIME);
        } catch (Exception ex) {
            LOGGER.error("UserCopyPermTask.execute error", ex);
            // The exception's own message is appended to the failure text; no showTime is set on
            // this path.
            data.put("msg", ResManager.loadKDString("用户权限复制失败。", "UserCopyPermTask_2", "hrmp-hrcs-business") + ex.getMessage());
            data.put("msgType", "errorNotice");
        }
        feedbackCustomdata(data);
    }

    /** The target file's relations of the copied roles are replaced by new ones, with the custom roles' groups and rules. */
    private void copyTo(DynamicObject target, List<String> roleIds, Map<String, Long> customRoles,
            Map<Long, DynamicObject> sourceRelations, Date startDate, Date endDate) {
        // Every source relation is checked before anything is deleted. Without this, a target
        // could lose its old relations and then fail without new ones.
        for (Long sourceId : customRoles.values()) {
            if (!sourceRelations.containsKey(sourceId)) {
                throw new KDBizException(ResManager.loadKDString("原用户角色关系不存在。", "UserCopyPermTask_3", "hrmp-hrcs-business"));
            }
        }
        Set<String> allRoles = new LinkedHashSet<>(roleIds);
        allRoles.addAll(customRoles.keySet());
        // Old relations are matched by this file and by every copied role, plain or custom, so a
        // role is replaced rather than duplicated.
        Object[] oldIds = Arrays.stream(relateHelper.query("id", new QFilter[]{new QFilter("permfile", "=", target.getLong("id")),
                new QFilter("role", "in", allRoles)})).map(DynamicObject::getPkValue).toArray();
        if (oldIds.length > 0) {
            // Groups and rules pointing at the old relations are removed before the relations
            // themselves.
            dimGrpHelper.deleteByFilter(new QFilter[]{new QFilter("userrolerelat", "in", oldIds)});
            dataRuleHelper.deleteByFilter(new QFilter[]{new QFilter("userrolerelate", "in", oldIds)});
            relateHelper.deleteByFilter(new QFilter[]{new QFilter("id", "in", oldIds)});
        }
        for (String roleId : roleIds) {
            // Plain roles get a relation without a scheme and with customenable false; nothing
            // else is copied for them.
            relateHelper.saveOne(newRelation(target, roleId, false, null, startDate, endDate));
        }
        customRoles.forEach((roleId, sourceId) -> {
            DynamicObject source = sourceRelations.get(sourceId);
            if (source == null) {
                throw new KDBizException(ResManager.loadKDString("原用户角色关系不存在。", "UserCopyPermTask_3", "hrmp-hrcs-business"));
            }
            // Custom roles take the source relation's scheme. The value saveOne returns becomes
            // the new relation reference in the copied groups and rules.
            Object relationId = relateHelper.saveOne(newRelation(target, roleId, true, source.getRaw("scheme"), startDate, endDate));
            copyRows(dimGrpHelper, "userrolerelat", sourceId, relationId);
            copyRows(dataRuleHelper, "userrolerelate", sourceId, relationId);
        });
    }

    private DynamicObject newRelation(DynamicObject target, String roleId, boolean custom, Object scheme, Date startDate, Date endDate) {
        DynamicObject relation = relateHelper.generateEmptyDynamicObject();
        // The user is taken from the target file, so the relation belongs to the file's user
        // rather than the source user.
        relation.set("user", target.getRaw("user"));
        relation.set("permfile", target.getLong("id"));
        relation.set("role", roleId);
        relation.set("customenable", custom);
        relation.set("scheme", scheme);
        relation.set("validstart", startDate);
        relation.set("validend", endDate);
        relation.set("creator", RequestContext.get().getCurrUserId());
        relation.set("createtime", new Date());
        return relation;
    }

    /** Rows of the source relation copied (entries too) under the new relation. */
    private static void copyRows(HRBaseServiceHelper helper, String relationField, Long sourceId, Object relationId) {
        // Every row pointing at the source relation is copied; with no rows, an empty array is
        // saved.
        DynamicObject[] rows = helper.loadDynamicObjectArray(new QFilter[]{new QFilter(relationField, "=", sourceId)});
        List<DynamicObject> copies = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            DynamicObject copy = helper.generateEmptyDynamicObject();
            copyValues(row, copy);
            // The relation field is overwritten after the full copy, moving the copy from the
            // source relation to the new one.
            copy.set(relationField, relationId);
            copies.add(copy);
        }
        helper.save(copies.toArray(new DynamicObject[0]));
    }

    private static void copyValues(DynamicObject from, DynamicObject to) {
        // Copies every property except the primary key, so each copy keeps the fresh key from
        // generateEmptyDynamicObject. Entry collections are copied row by row into new entry rows,
        // recursing so nested entries also skip their keys.
        for (IDataEntityProperty property : from.getDataEntityType().getProperties()) {
            if (property == from.getDataEntityType().getPrimaryKey()) {
                continue;
            }
            if (property instanceof EntryProp) {
                for (DynamicObject row : from.getDynamicObjectCollection(property.getName())) {
                    copyValues(row, to.getDynamicObjectCollection(property.getName()).addNew());
                }
            } else {
                to.set(property.getName(), from.getRaw(property.getName()));
            }
        }
    }

    private static Date toDate(Object millis) {
        return millis == null ? null : new Date(((Number) millis).longValue());
    }
}
