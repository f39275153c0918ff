package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hrcs.bussiness.service.esign.bo.SealAuthInfo;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;

/**
 * Authorising another company's seals for free signing (without verification) at a provider.
 */
public interface AcrossCorporateAuth {

    /** The business scene the authorisations are made under. */
    String getCurBusinessId();

    /** The URL where the seals' company confirms the authorisation (the answer's data). */
    ResponseData getSealFreeSignUrl(SealAuthInfo sealAuthInfo);
}
