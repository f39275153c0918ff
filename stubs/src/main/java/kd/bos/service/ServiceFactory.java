// Stand-in for the host platform: finds the platform's services by their interface; the
// operation log service is the one offered here.
package kd.bos.service;

import kd.bos.log.api.ILogService;

public class ServiceFactory {

    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return (T) new ILogService() {
            };
        }
        if (type == kd.bos.coderule.api.ICodeRuleService.class) {
            return (T) new kd.bos.coderule.api.ICodeRuleService();
        }
        throw new IllegalArgumentException("ServiceFactory not find " + type.getName());
    }
}
