/*
 * Appends a warning entry to the exception logs of warned message records. It collects the row
 * ids, loads the matching hrcs_msgexceptionlog records newest first and keeps the newest log for
 * each message id. For each row it then adds an entry holding a warning type and the current time,
 * and saves that log. Reference base-data caching is switched off for the whole run and switched
 * back on in finally, even if a query or save throws.
 */
package kd.hr.hrcs.formplugin.web.msgcenter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnWriteOut;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRDateTimeUtils;

@ExcludeFromJacocoGeneratedReport
public class HrMsgIEarlyWarnWriteOut implements IEarlyWarnWriteOut {
    private static final String DAY_THREE = "A";
    private static final String DAY_SEVEN = "B";

    @Override
    public void writeOut(DynamicObjectCollection dynamicObjectCollection, EarlyWarnContext earlyWarnContext) {
        // Returning early on empty input also avoids running an "in" filter over an empty id list.
        if (dynamicObjectCollection.isEmpty()) {
            return;
        }
        // A single timestamp serves both the age calculation and every entry's warningtime, so all
        // entries written in one call carry the same time.
        Date date = new Date();
        try {
            CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_msgexceptionlog");
            // Each row's "id" is treated as a message-center id and matched against msgcenter.id
            // on the logs.
            List<Long> idList = dynamicObjectCollection.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
            DynamicObject[] result = serviceHelper.query("id,createtime,msgcenter.id,entryentity,entryentity.warningtype,entryentity.warningtime", new QFilter[]{new QFilter("msgcenter.id", "in", idList)}, "createtime desc");
            Map<Long, DynamicObject> newestLogs = new HashMap<>(16);
            for (DynamicObject log : result) {
                DynamicObject msg = log.getDynamicObject("msgcenter");
                if (msg != null) {
                    // Because the query sorts by createtime descending, putIfAbsent keeps the
                    // first log seen for each message, which is the newest one.
                    newestLogs.putIfAbsent(msg.getLong("id"), log);
                }
            }
            // For each row, the newest exception log (createtime desc) of its message gets one
            // warning entry appended. Nothing is written for a row when no log matches.
            for (DynamicObject row : dynamicObjectCollection) {
                DynamicObject log = newestLogs.get(row.getLong("id"));
                if (log == null) {
                    continue;
                }
                //计算异常时间和发送时间差
                long durationToDatabase = HRDateTimeUtils.dateDiff("d", (Date) row.get("sendtime"), date);
                //如果超过7天，为预警三天
                String warningType = DAY_SEVEN;
                // Example: sendtime 10 days before now gives 10, which is more than 7, so the type
                // is DAY_THREE ("A"); exactly 7 days keeps DAY_SEVEN ("B").
                if (durationToDatabase > 7) {
                    warningType = DAY_THREE;
                }
                DynamicObjectCollection entryDyns = log.getDynamicObjectCollection("entryentity");
                DynamicObject entry = new DynamicObject(entryDyns.getDynamicObjectType());
                entry.set("warningtype", warningType);
                entry.set("warningtime", date);
                entryDyns.add(entry);
                // Saved once per row. Two input rows with the same id therefore append two entries
                // to the same log and save it twice.
                serviceHelper.saveOne(log);
            }
        } finally {
            CachedLoadReferenceObjectManager.disableRefBasedataCache(false);
        }
    }
}
