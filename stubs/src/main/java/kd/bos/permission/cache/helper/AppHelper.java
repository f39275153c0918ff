// Stand-in for the host platform's permission module: apps (bos_devportal_bizapp) by id, with
// their clouds.
package kd.bos.permission.cache.helper;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Queries;
import kd.bos.orm.query.QFilter;

public class AppHelper {

    private AppHelper() {
    }

    /** App id to app name, of every app. */
    public static Map<String, String> getAllAppIdNameMap() {
        Map<String, String> names = new LinkedHashMap<>();
        Queries.query("bos_devportal_bizapp", "id, name", null, null, -1).forEach(app -> names.put(app.getString("id"), app.getString("name")));
        return names;
    }

    /** App id to "cloudId|cloudNumber|cloudName", of the given apps (every app when null). */
    public static Map<String, String> getAppCloudInfo(Collection<String> appIds) {
        Map<String, String> clouds = new LinkedHashMap<>();
        for (DynamicObject app : Queries.query("bos_devportal_bizapp", "id, bizcloud.id as cloudid, bizcloud.number as cloudnumber, bizcloud.name as cloudname",
                new QFilter[] {appIds == null ? null : new QFilter("id", "in", appIds)}, null, -1)) {
            clouds.put(app.getString("id"), app.getString("cloudid") + "|" + app.getString("cloudnumber") + "|" + app.getString("cloudname"));
        }
        return clouds;
    }
}
