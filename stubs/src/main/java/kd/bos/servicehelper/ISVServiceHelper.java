// Stand-in for the host platform: the developer (ISV) this environment develops as, from the
// system property "kd.isv" (by default "hrcs", a developer other than the platform's vendor).
package kd.bos.servicehelper;

import kd.bos.entity.ISVInfo;

public final class ISVServiceHelper {

    private ISVServiceHelper() {
    }

    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("kd.isv", "hrcs"));
    }
}
