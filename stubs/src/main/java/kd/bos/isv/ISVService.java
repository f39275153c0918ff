// Stand-in for the host platform: the developer (ISV) this environment works as, the same one
// ISVServiceHelper gives (the setting "kd.isv").
package kd.bos.isv;

import kd.bos.entity.ISVInfo;
import kd.bos.servicehelper.ISVServiceHelper;

public class ISVService {

    private ISVService() {
    }

    public static ISVInfo getISVInfo() {
        return ISVServiceHelper.getISVInfo();
    }
}
