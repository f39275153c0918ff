// Stand-in for the host's HR base layer: writes an entry of the app's operation log for the
// current user through the platform's log service.
package kd.hr.hbp.business.service.operatelog;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;

public class OperateLogService {

    private OperateLogService() {
    }

    public static void commonWriteLog(String opName, String description, String entityNumber, String appId) {
        AppLogInfo info = new AppLogInfo();
        info.setOpName(opName);
        info.setOpDescription(description);
        info.setBizObjID(entityNumber);
        info.setBizAppID(appId);
        info.setUserID(RequestContext.get().getCurrUserId());
        ServiceFactory.getService(ILogService.class).addLog(info);
    }
}
