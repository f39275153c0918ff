// Stand-in for the host platform: the metadata of apps (bos_devportal_bizapp), found by id or
// number.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Queries;
import kd.bos.orm.query.QFilter;

public class AppMetadataCache {

    private AppMetadataCache() {
    }

    /** The app with the id or number, or null. */
    public static AppInfo getAppInfo(String appIdOrNumber) {
        DynamicObjectCollection apps = Queries.query("bos_devportal_bizapp", "id, number, bizcloud.id as cloud",
                new QFilter[] {new QFilter("id", "=", appIdOrNumber).or(new QFilter("number", "=", appIdOrNumber))}, null, 1);
        return apps.isEmpty() ? null : new AppInfo(apps.get(0).getString("id"), apps.get(0).getString("number"), apps.get(0).getString("cloud"));
    }

    /** An app: its id, number and cloud id. */
    public static class AppInfo {

        private final String id;
        private final String number;
        private final String cloudId;

        public AppInfo(String id, String number, String cloudId) {
            this.id = id;
            this.number = number;
            this.cloudId = cloudId;
        }

        public String getId() {
            return id;
        }

        public String getNumber() {
            return number;
        }

        public String getCloudId() {
            return cloudId;
        }
    }
}
