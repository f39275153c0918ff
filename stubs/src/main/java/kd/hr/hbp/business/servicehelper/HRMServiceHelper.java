// Stand-in for the host's HR base layer: calls of the services of other apps, by app, service and
// method name (kd.bos.host.Services); the cloud does not choose the service.
package kd.hr.hbp.business.servicehelper;

import kd.bos.host.Services;

public class HRMServiceHelper {

    private HRMServiceHelper() {
    }

    /** Calls a service of an HR app. */
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object... args) {
        return Services.invoke(appId, serviceName, methodName, args);
    }

    /** Calls a service of a standard app. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        return Services.invoke(appId, serviceName, methodName, args);
    }

    /** Calls a service of an app of another developer. */
    public static Object invokeService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        return Services.invoke(appId, serviceName, methodName, args);
    }
}
