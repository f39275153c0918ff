package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The HR business-unit control functions (hbss_hrbucafunc) and the apps their spec entries list.
 */
public class HrbuCaControlHelper {

    /**
     * Every function by id: its "id", "number", "name" and "appId", the set of app ids of its
     * spec entries.
     */
    public static Map<String, Map<String, Object>> getAllHRBuCaFuncMap() {
        DynamicObject[] funcs = new HRBaseServiceHelper("hbss_hrbucafunc").query("id,number,name,entryentity.bizapp", new QFilter[0]);
        Map<String, Map<String, Object>> result = new LinkedHashMap<>(funcs.length);
        for (DynamicObject func : funcs) {
            // An app listed by several entries of the function is counted once, in entry order.
            Set<String> appIds = new LinkedHashSet<>();
            func.getDynamicObjectCollection("entryentity").forEach(entry -> appIds.add(entry.getString("bizapp.id")));
            Map<String, Object> info = new LinkedHashMap<>(4);
            info.put("id", func.getString("id"));
            info.put("number", func.getString("number"));
            info.put("name", func.getString("name"));
            // Under "appId" is a set of app ids, not a single id.
            info.put("appId", appIds);
            // Keyed by id in query order.
            result.put(func.getString("id"), info);
        }
        return result;
    }
}
