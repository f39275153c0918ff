package kd.hr.hrcs.bussiness.servicehelper.perm.hradmin;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;

/**
 * The business-unit functions (hbss_hrbucafunc) of an admin group's apps, kept per page, and the
 * group's org ranges (hrcs_admingrouporg).
 */
public class HRAdminGroupPermHelper {

    private static final String CACHE_APP_FUNC = "allAppBuCaFunc";

    private final IPageCache pageCache;

    public HRAdminGroupPermHelper(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /** The org ranges of a group: id, struct and adminorg of each row. */
    public static DynamicObject[] queryDataRange(long adminGroupId) {
        return new HRBaseServiceHelper("hrcs_admingrouporg").query("id,struct,adminorg",
                new QFilter[] {new QFilter("admingroup", "=", adminGroupId)});
    }

    /** Loads the functions of the apps once, as app id → function ids, into the page cache. */
    public void setAllAppFunc(Set<String> appIds) {
        Map<String, Set<String>> appFunc = new LinkedHashMap<>(16);
        // A null app loads every app's functions. Only those in appIds are kept, and function ids
        // are the keys of each app's map.
        RoleServiceHelper.getAppBuCaFuncMap(null).forEach((app, funcs) -> {
            if (appIds.contains(app)) {
                appFunc.put(app, funcs.keySet());
            }
        });
        // Replaces any earlier cache. Apps left out of appIds are read from the store by
        // getBuCaFunctionsInApp.
        pageCache.put(CACHE_APP_FUNC, SerializationUtils.toJsonString(appFunc));
    }

    /** The business-unit functions of one app of the cloud: from the page cache, else from the store. */
    public Set<String> getBuCaFunctionsInApp(String cloudId, String appId) {
        String cached = pageCache.get(CACHE_APP_FUNC);
        if (cached != null) {
            // The JSON round trip returns the sets as lists, hence List here and the copy into a
            // HashSet.
            Map<String, List<String>> appFunc = SerializationUtils.fromJsonString(cached, Map.class);
            // An app not in the cache, or no cache at all, goes to the store. That result is not
            // written back to the cache.
            if (appFunc.containsKey(appId)) {
                return new HashSet<>(appFunc.get(appId));
            }
        }
        Map<String, String> funcs = RoleServiceHelper.getAppBuCaFuncMap(appId).get(appId);
        // Never null: an app without functions gives an empty set.
        return funcs == null ? new HashSet<>(4) : new HashSet<>(funcs.keySet());
    }

    /** Every HR business-unit function, as id → {id, number, name}. */
    public Map<String, Map<String, Object>> getAllHrBuCaMap() {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>(16);
        for (DynamicObject func : new HRBaseServiceHelper("hbss_hrbucafunc").queryOriginalArray("id,number,name", new QFilter[0])) {
            Map<String, Object> values = new LinkedHashMap<>(4);
            values.put("id", func.getString("id"));
            values.put("number", func.getString("number"));
            values.put("name", func.getString("name"));
            result.put(func.getString("id"), values);
        }
        return result;
    }

    /**
     * Fills the cloud card entry (cloudentry): one row per cloud with assigned business-unit
     * functions, with the cloud's name and the functions' names.
     */
    public void fillCloudEntryCard(IFormView view, Map<String, Set<String>> cloudBuCaFunc) {
        IDataModel model = view.getModel();
        Map<String, Map<String, Object>> allBuCa = getAllHrBuCaMap();
        DynamicObjectCollection rows = model.getEntryEntity("cloudentry");
        // Rows are rebuilt between beginInit and endInit. updateView then shows the entry once,
        // after all rows are set.
        model.beginInit();
        // Old rows go first, so the entry holds only the clouds in cloudBuCaFunc.
        rows.clear();
        // TreeMap orders rows by cloud id as a string, so "10" comes before "9". A null key would
        // throw.
        for (Map.Entry<String, Set<String>> entry : new TreeMap<>(cloudBuCaFunc).entrySet()) {
            DynamicObject cloud = new HRBaseServiceHelper("bos_devportal_bizcloud").queryOriginalOne("id,name",
                    new QFilter[] {new QFilter("id", "=", entry.getKey())});
            int row = model.createNewEntryRow("cloudentry");
            model.setValue("cloudid", entry.getKey(), row);
            // A cloud missing from bos_devportal_bizcloud shows its id instead of a name.
            model.setValue("cloudname", cloud == null ? entry.getKey() : cloud.getString("name"), row);
            // Ids are sorted as strings and unknown ids dropped. With id 1 named "A" and id 2
            // named "B", {"2","1"} gives "A;B".
            model.setValue("bucanames", entry.getValue().stream().sorted().filter(allBuCa::containsKey)
                    .map(id -> String.valueOf(allBuCa.get(id).get("name"))).collect(Collectors.joining(";")), row);
        }
        model.endInit();
        view.updateView("cloudentry");
    }
}
