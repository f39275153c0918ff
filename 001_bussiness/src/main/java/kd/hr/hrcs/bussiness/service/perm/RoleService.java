package kd.hr.hrcs.bussiness.service.perm;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;

/**
 * The operation log of role management.
 */
public class RoleService {

    private RoleService() {
    }

    /** Logs a successful operation on the entity of the app for the current user. */
    public static void commonWriteLog4Success(String opName, String entity, String appId) {
        AppLogInfo info = new AppLogInfo();
        info.setOpName(opName);
        // The description is the localized success text with opName inserted.
        info.setOpDescription(ResManager.loadKDString("%s成功", "RoleService_0", "hrmp-hrcs-business", opName));
        info.setBizObjID(entity);
        info.setBizAppID(appId);
        // The user is taken from the current request context, not passed in.
        info.setUserID(RequestContext.get().getCurrUserId());
        ServiceFactory.getService(ILogService.class).addLog(info);
    }
}
