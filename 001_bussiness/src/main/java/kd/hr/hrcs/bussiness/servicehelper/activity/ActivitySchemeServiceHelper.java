/*
 * Lists the ids of the apps in one cloud as strings. The cloud id is wrapped in a one-element list
 * for the app lookup, and each returned app is mapped to its id.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.hr.hbp.business.servicehelper.HRAppServiceHelper;

/**
 * 活动方案服务
 */
public class ActivitySchemeServiceHelper {

    private ActivitySchemeServiceHelper() {
    }

    /** 云下的应用 id。 */
    public static List<String> getAppByHbssCloudId(String cloudId) {
        return HRAppServiceHelper.getAPPDynByCloudIds(Collections.singletonList(cloudId)).stream()
            .map(app -> app.getString("id")).collect(Collectors.toList());
    }
}
