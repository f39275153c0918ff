// Stand-in for the host platform: the business cloud of an app (bos_devportal_bizapp.bizcloud).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class BizCloudServiceHelp {

    private BizCloudServiceHelp() {
    }

    /** The cloud row of the app, or null when the app is unknown or has none. */
    public static DynamicObject getBizCloudByAppID(String appId) {
        DynamicObject app = Store.load("bos_devportal_bizapp", appId);
        return app == null ? null : app.getDynamicObject("bizcloud");
    }
}
