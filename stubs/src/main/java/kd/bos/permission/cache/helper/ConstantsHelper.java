// Stand-in for the host platform's permission module: the names of the buttons its logs record.
package kd.bos.permission.cache.helper;

import kd.bos.dataentity.resource.ResManager;

public class ConstantsHelper {

    private ConstantsHelper() {
    }

    public static String getSave() {
        return ResManager.loadKDString("保存", "ConstantsHelper_0", "bos-permission-cache");
    }
}
