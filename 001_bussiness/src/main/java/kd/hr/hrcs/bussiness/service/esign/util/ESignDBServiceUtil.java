package kd.hr.hrcs.bussiness.service.esign.util;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The e-sign entities' helpers: seal types, company seals, seal free-sign authorisations, the
 * providers and the apps with them.
 */
public class ESignDBServiceUtil {

    /**
     * There is one shared helper per e-sign entity, created once when the class loads; the util
     * classes of this package read those entities through them.
     */
    public static final HRBaseServiceHelper hrSealType = new HRBaseServiceHelper("hrcs_sealtype");
    public static final HRBaseServiceHelper eSignCOSealService = new HRBaseServiceHelper("hrcs_esigncoseal");
    public static final HRBaseServiceHelper eSignSealAuthService = new HRBaseServiceHelper("hrcs_esignsealauth");
    public static final HRBaseServiceHelper eSignSPService = new HRBaseServiceHelper("hrcs_esignsp");
    public static final HRBaseServiceHelper eSignAppService = new HRBaseServiceHelper("hrcs_esignapp");

    private ESignDBServiceUtil() {
    }
}
