// Stand-in for the host platform: calls a micro-service of an app by cloud, app, service and
// method name (kd.bos.host.Services); the cloud does not choose the service.
package kd.bos.servicehelper;

import kd.bos.host.Services;

public class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        return Services.invoke(appId, serviceName, methodName, args);
    }
}
