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
}
