package kd.hr.hrcs.bussiness.servicehelper;

import java.util.List;
import java.util.Set;

/**
 * The HR clouds, as the HR base layer gives them.
 */
public class HRCloudServiceHelper {

    /**
     * Delegates to the HR base layer's helper.
     */
    public static Set<String> getAllHRCloudId() {
        return kd.hr.hbp.business.servicehelper.HRCloudServiceHelper.getAllHRCloudId();
    }

    /**
     * Delegates to the HR base layer's helper; the order is as that helper returns it.
     */
    public static List<String> getAllHRPermCloudOrderByAsc() {
        return kd.hr.hbp.business.servicehelper.HRCloudServiceHelper.getAllHRPermCloudOrderByAsc();
    }
}
