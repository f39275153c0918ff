package kd.hr.hrcs.bussiness.service.econtract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * E-contract templates (`hrcs_econtemplate`): who signs, where the signatures and seals go and
 * how a person signs.
 */
public class EContemplateService {

    private static final HRBaseServiceHelper TEMPLATE = new HRBaseServiceHelper("hrcs_econtemplate");

    private EContemplateService() {
    }

    /** The template with this id; an unknown one is refused. */
    public static DynamicObject queryEContplInfo(Long templateId) {
        DynamicObject template = TEMPLATE.queryOne(templateId);
        // An unknown id is refused with the id in the message, so callers never receive null.
        if (template == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("合同模板%s不存在", "EContemplateService_0",
                    "hrmp-hrcs-business"), templateId));
        }
        return template;
    }
}
