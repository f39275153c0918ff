// Stand-in for the host platform: the cloud (bos_devportal_bizcloud) an app belongs to.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class BizCloudServiceHelp {

    private BizCloudServiceHelp() {
    }

    /** The cloud of the app, or null when the app is not known. */
    public static DynamicObject getBizCloudByAppID(String appId) {
        DynamicObject app = Store.load("bos_devportal_bizapp", appId);
        return app == null ? null : app.getDynamicObject("bizcloud");
    }
}
