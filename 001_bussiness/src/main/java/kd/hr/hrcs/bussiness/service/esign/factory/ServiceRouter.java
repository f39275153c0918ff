package kd.hr.hrcs.bussiness.service.esign.factory;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.FddESignSrvFactory;
import kd.hr.hrcs.bussiness.service.esign.util.ESignAppCfgUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignSPMgrUtil;

/**
 * Picks the services of the provider for the company: the company's online app with it.
 */
public class ServiceRouter {

    private ServiceRouter() {
    }

    /**
     * spId is only checked against the supported provider. The app is then looked up by company
     * alone: the company's online app.
     */
    public static BaseESignSrvFactory getSrvFactory(Long spId, Long corpId) {
        checkSupported(spId);
        return new FddESignSrvFactory(ESignAppCfgUtil.getOnlineAppInfoByCorpId(corpId));
    }

    /** The services of the app's provider, for the app already loaded. */
    public static BaseESignSrvFactory getSrvFactory(ESignAppInfo app) {
        // app must not be null; its provider decides support, and it is used as given.
        checkSupported(app.getSpId());
        return new FddESignSrvFactory(app);
    }

    /**
     * An unsupported provider is refused, with its id in the message.
     */
    private static void checkSupported(Long spId) {
        if (!ESignSPMgrUtil.isFdd(spId)) {
            throw new KDBizException(String.format(ResManager.loadKDString("不支持的电子签章服务商%s", "ServiceRouter_0",
                    "hrmp-hrcs-business"), spId));
        }
    }
}
