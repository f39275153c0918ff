// Stand-in for the host platform: the metadata of apps (bos_devportal_bizapp), found by id or
// number.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.Queries;
import kd.bos.orm.query.QFilter;

public class AppMetadataCache {

    private AppMetadataCache() {
    }

    /** The app with the id or number, or null. */
    public static AppInfo getAppInfo(String appIdOrNumber) {
        DynamicObjectCollection apps = Queries.query("bos_devportal_bizapp", "id, number, bizcloud.id as cloud, name",
                new QFilter[] {new QFilter("id", "=", appIdOrNumber).or(new QFilter("number", "=", appIdOrNumber))}, null, 1);
        if (apps.isEmpty()) {
            return null;
        }
        DynamicObject app = apps.get(0);
        Object name = app.get("name");
        return new AppInfo(app.getString("id"), app.getString("number"), app.getString("cloud"),
                name instanceof ILocaleString ? new LocaleString((ILocaleString) name) : new LocaleString(app.getString("name")));
    }

    /** The number of the app with the id, or null. */
    public static String getAppNumberById(String appId) {
        AppInfo app = getAppInfo(appId);
        return app == null ? null : app.getNumber();
    }
}
