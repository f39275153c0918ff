// Stand-in for the host platform: app parameters, as the session file or a parameter form set
// them (kd.bos.host.Host).
package kd.bos.servicehelper.parameter;

import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.host.Host;

public class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        return Host.getAppParams(param.getAppId());
    }

    /** One app parameter; null when the app has none of that name. */
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        Map<String, Object> params = loadAppParameterFromCache(param);
        return params == null ? null : params.get(key);
    }
}
