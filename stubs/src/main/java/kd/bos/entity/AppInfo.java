// Stand-in for the host platform: an app (bos_devportal_bizapp): its id, number, cloud id and name.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {

    private final String id;
    private final String number;
    private final String cloudId;
    private final LocaleString name;

    public AppInfo(String id, String number, String cloudId, LocaleString name) {
        this.id = id;
        this.number = number;
        this.cloudId = cloudId;
        this.name = name;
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

    public LocaleString getName() {
        return name;
    }
}
