package kd.hr.hrcs.bussiness.service.esign.factory;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.FddESignSrvFactory;
import kd.hr.hrcs.bussiness.service.esign.util.ESignAppCfgUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignSPMgrUtil;

/**
 * Picks the services of the provider for the company: the company's online app with it.
 */
public class ServiceRouter {

    private ServiceRouter() {
    }

    public static BaseESignSrvFactory getSrvFactory(Long spId, Long corpId) {
        if (ESignSPMgrUtil.isFdd(spId)) {
            return new FddESignSrvFactory(ESignAppCfgUtil.getOnlineAppInfoByCorpId(corpId));
        }
        throw new KDBizException(String.format(ResManager.loadKDString("不支持的电子签章服务商%s", "ServiceRouter_0",
                "hrmp-hrcs-business"), spId));
    }
}
