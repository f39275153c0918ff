/*
 * Records one hrcs_strategylog row for each object in newDys and pairs it with its old state by
 * primary key, so the old and new HR business unit sit side by side. The five-argument overload
 * does the work; the four-argument one passes no parent type, so each row's own entity name is
 * logged. All rows of one call share one creation time and the current user, and they are saved
 * together in a single save call.
 */
package kd.hr.hrcs.bussiness.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 管理关系变更日志: one hrcs_strategylog row per changed strategy or strategy entry.
 */
public class StrategyLogServiceHelper {

    private static final HRBaseServiceHelper LOG_HELPER = new HRBaseServiceHelper("hrcs_strategylog");

    public enum StrategyLogEnum {
        USER_NEW, ORG_DISABLE, INHERITEDORG_MODIFY
    }

    public static void writeLog(DynamicObject[] newDys, DynamicObject[] oldDys, StrategyLogEnum logType, boolean isEntry) {
        writeLog(newDys, oldDys, logType, isEntry, null);
    }

    /**
     * Writes the new HR business unit of each row beside the old one (rows matched by id); entry
     * rows are logged under the strategy entity given as parentType.
     */
    public static void writeLog(DynamicObject[] newDys, DynamicObject[] oldDys, StrategyLogEnum logType, boolean isEntry,
        DynamicObjectType parentType) {
        // Old rows are indexed by primary key, and a duplicate key keeps the last one. Both arrays
        // must be non-null because the loops read them directly.
        Map<Object, DynamicObject> olds = new HashMap<>();
        for (DynamicObject old : oldDys) {
            olds.put(old.getPkValue(), old);
        }
        // One timestamp is taken before the loop, so every row of the batch gets the same
        // createtime.
        Date now = new Date();
        List<DynamicObject> logs = new ArrayList<>(newDys.length);
        for (DynamicObject dy : newDys) {
            DynamicObject log = LOG_HELPER.generateEmptyDynamicObject();
            log.set("logtype", logType.name());
            // Entry rows are logged under the parent's name, so a log row names the strategy
            // entity rather than its entry type.
            log.set("entity", parentType != null ? parentType.getName() : dy.getDataEntityType().getName());
            log.set("dataid", dy.getPkValue());
            log.set("orgteam", dy.getLong("orgteam.id"));
            DynamicObject old = olds.get(dy.getPkValue());
            // When no old row has the same id, such as a newly added object, oldhrbu is 0.
            log.set("oldhrbu", old == null ? 0L : old.getLong("hrbu.id"));
            log.set("newhrbu", dy.getLong("hrbu.id"));
            log.set("creator", RequestContext.get().getCurrUserId());
            log.set("createtime", now);
            logs.add(log);
        }
        // An empty newDys still reaches save, with an empty array.
        LOG_HELPER.save(logs.toArray(new DynamicObject[0]));
    }
}
