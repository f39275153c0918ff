package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The HR business-unit control function (hbss_hrbucafunc) that governs an app's business object:
 * the function whose spec entries list the app and the entity.
 */
public class HRBuCaServiceHelper {

    /** The function's id, or "0" when no function lists the app and entity. */
    public static String getBuCaFuncFromSpec(String entityNumber, String appId) {
        // Only one function is returned when several list the app and the entity.
        DynamicObject func = new HRBaseServiceHelper("hbss_hrbucafunc").queryOriginalOne("id", new QFilter[]{
                new QFilter("entryentity.bizapp", "=", appId), new QFilter("entryentity.entitytype", "=", entityNumber)});
        return func == null ? "0" : func.getString("id");
    }

    /**
     * The functions of several apps' business objects: app id → entity number → function (id, number,
     * name, fname); an app or entity that no function lists is left out.
     */
    public static Map<String, Map<String, DynamicObject>> getBuCaFuncFromSpec(Map<String, List<String>> appEntityNums) {
        DynamicObject[] funcs = new HRBaseServiceHelper("hbss_hrbucafunc").query("id,number,name,fname,entryentity.bizapp,entryentity.entitytype",
                new QFilter[]{new QFilter("entryentity.bizapp", "in", appEntityNums.keySet())});
        Map<String, Map<String, DynamicObject>> result = new LinkedHashMap<>(appEntityNums.size());
        for (DynamicObject func : funcs) {
            for (DynamicObject entry : func.getDynamicObjectCollection("entryentity")) {
                String appId = entry.getString("bizapp.id");
                String entityNum = entry.getString("entitytype.id");
                // Apps not asked for are skipped; this covers entries of a matched function that
                // list other apps.
                List<String> entityNums = appEntityNums.get(appId);
                if (entityNums != null && entityNums.contains(entityNum)) {
                    // putIfAbsent: when two functions list the same app and entity, the first one
                    // returned keeps the slot.
                    result.computeIfAbsent(appId, key -> new LinkedHashMap<>(16)).putIfAbsent(entityNum, func);
                }
            }
        }
        return result;
    }
}
