// Stand-in for the host platform: permission settings. Whether the validity period of role
// assignments is checked is the parameter "enablevalidatetime" of the app "perm" (a session's
// appParams); off when not set.
package kd.bos.permission.cache.util;

import java.util.Map;

import kd.bos.host.Host;

public class PermCommonUtil {

    private PermCommonUtil() {
    }

    public static boolean isEnableValidateTime() {
        Map<String, Object> params = Host.getAppParams("perm");
        return params != null && Boolean.TRUE.equals(params.get("enablevalidatetime"));
    }
}
