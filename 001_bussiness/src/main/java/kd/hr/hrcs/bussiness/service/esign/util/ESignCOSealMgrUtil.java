package kd.hr.hrcs.bussiness.service.esign.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Company e-seals (`hrcs_esigncoseal`): a company's seal of a type with a provider, and the
 * companies they belong to.
 */
public class ESignCOSealMgrUtil {

    private ESignCOSealMgrUtil() {
    }

    /** The company's (legal entity's) seal of this type with the provider, or null. */
    public static DynamicObject querySealBySealType(Long spId, Long lawEntityId, Long sealTypeId) {
        return ESignDBServiceUtil.eSignCOSealService.queryOne("id,sealid,corporate,esignapp", new QFilter[] {
                new QFilter("esignsp", QFilter.equals, spId), new QFilter("corporate", QFilter.equals, lawEntityId),
                new QFilter("sealtype", QFilter.equals, sealTypeId)}, "id");
    }
}
