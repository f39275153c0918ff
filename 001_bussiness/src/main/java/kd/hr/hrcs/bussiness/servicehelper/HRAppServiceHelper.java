package kd.hr.hrcs.bussiness.servicehelper;

import java.util.Set;

/**
 * HR 应用查询
 */
public class HRAppServiceHelper {

    /**
     * Static delegates only; no instances.
     */
    private HRAppServiceHelper() {
    }

    /**
     * Ids of all HR apps, as the HR base layer knows them.
     */
    public static Set<String> getAllHRAppIds() {
        // Delegates to the HR base layer's helper of the same name.
        return kd.hr.hbp.business.servicehelper.HRAppServiceHelper.getAllHRAppIds();
    }
}
