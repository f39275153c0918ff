/*
 * Scheduled task that grants roles the permissions they lack and then marks chosen relation
 * configurations. For each role in roleInfo it finds or creates the role's permission header, then
 * checks each permission detail and inserts only the missing ones, reporting progress after each
 * role. Permission numbers are translated to item ids through PermRelateServiceHelper.getPermInfo.
 * After the roles, the selected hrcs_permrelatcfg rows are saved with isassign "0" and a flag is
 * set in the hrcs app cache; the counts passed in are returned as custom data.
 */
package kd.hr.hrcs.bussiness.service.perm.dimension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.PermRelateServiceHelper;

/**
 * The job of the role sync forms: grants each role the related permissions it lacks (roleInfo:
 * role id to [{appId, entityNum, permId}], items by number), then sets the selected relation
 * configurations (selRow) to "may not be assigned on their own" and tells the config list so
 * through the app cache ("isCanel"). Reports roleCount and permCount as text.
 */
public class HRRelatePermTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // The JSON parse yields a raw Map, so the element types declared here are not checked.
        Map<String, List<Map<String, Object>>> roleInfo = SerializationUtils.fromJsonString((String) params.get("roleInfo"), Map.class);
        Map<String, String> permIds = PermRelateServiceHelper.getPermInfo();
        int done = 0;
        for (Map.Entry<String, List<Map<String, Object>>> role : roleInfo.entrySet()) {
            String headerId = HRDBUtil.query(DBRoute.permission, "select fid from t_perm_roleperm where froleid = ?",
                    new Object[]{role.getKey()}, rs -> rs.next() ? rs.getString(1) : null);
            if (headerId == null) {
                // A new id is generated only when the role has no header yet.
                headerId = String.valueOf(ORM.create().genLongId("perm_roleperm"));
                HRDBUtil.execute(DBRoute.permission, "insert into t_perm_roleperm (fid, froleid) values (?, ?)", headerId, role.getKey());
            }
            for (Map<String, Object> perm : role.getValue()) {
                // The permission number is mapped to its item id; the same array serves as the
                // lookup parameters and the insert values.
                Object[] grant = {role.getKey(), perm.get("appId"), perm.get("entityNum"), permIds.get((String) perm.get("permId"))};
                Boolean held = HRDBUtil.query(DBRoute.permission, "select 1 from t_perm_rolepermdetial where froleid = ? and fbizappid = ?"
                        + " and fentitytypeid = ? and fpermitemid = ?", grant, rs -> rs.next());
                // Anything but TRUE counts as not held, so reruns skip rows already granted and
                // insert the rest.
                if (!Boolean.TRUE.equals(held)) {
                    HRDBUtil.execute(DBRoute.permission, "insert into t_perm_rolepermdetial (fid, froleid, fbizappid, fentitytypeid,"
                            + " fpermitemid) values (?, ?, ?, ?, ?)", headerId, grant[0], grant[1], grant[2], grant[3]);
                }
            }
            // Progress is the share of roles done, rounded down: with 3 roles it reports 33, 66,
            // 100.
            feedbackProgress(++done * 100 / roleInfo.size());
        }
        List<Object> selRows = selRows(params.get("selRow"));
        if (!selRows.isEmpty()) {
            HRBaseServiceHelper cfgHelper = new HRBaseServiceHelper("hrcs_permrelatcfg");
            DynamicObject[] cfgs = cfgHelper.query("id,isassign", new QFilter[]{new QFilter("id", "in", selRows)});
            for (DynamicObject cfg : cfgs) {
                // "0" marks the configuration as not assignable on its own.
                cfg.set("isassign", "0");
            }
            cfgHelper.save(cfgs);
            // Set only when some rows were selected and saved.
            HRAppCache.get("hrcs").put("isCanel", Boolean.TRUE);
        }
        Map<String, Object> data = new HashMap<>(2);
        // A missing count becomes the text "null".
        data.put("roleCount", String.valueOf(params.get("roleCount")));
        data.put("permCount", String.valueOf(params.get("permCount")));
        feedbackCustomdata(data);
    }

    /** The selected configuration ids: an array or a list of ids (Long), or nothing. */
    private static List<Object> selRows(Object selRow) {
        List<Object> ids = new ArrayList<>(16);
        // Anything other than an array or a collection, null included, yields no ids.
        Collection<?> values = selRow instanceof Object[] ? List.of((Object[]) selRow) : selRow instanceof Collection ? (Collection<?>) selRow : List.of();
        // Each id is parsed through its string form, so numbers and numeric strings both work;
        // other text throws NumberFormatException.
        values.forEach(id -> ids.add(Long.valueOf(String.valueOf(id))));
        return ids;
    }
}
