package kd.hr.hrcs.bussiness.service.esign.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.FddConfig;

/**
 * E-sign service providers (`hrcs_esignsp`).
 */
public class ESignSPMgrUtil {

    private ESignSPMgrUtil() {
    }

    /** Whether the provider is the one whose open API the package esign3rd.fadada speaks. */
    public static boolean isFdd(Long spId) {
        // A null or zero id means no provider and returns false without a query; a missing
        // provider row is false too.
        if (spId == null || spId == 0L) {
            return false;
        }
        DynamicObject sp = ESignDBServiceUtil.eSignSPService.queryOne(spId);
        return sp != null && FddConfig.SP_NUMBER.equals(sp.getString("number"));
    }
}
