// Stand-in for the host's HR base layer: org helpers. The root org of the HR business units is
// the host's root org.
package kd.hr.hbp.business.util;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgServiceUtil {

    private OrgServiceUtil() {
    }

    public static Long getBuRootOrgId() {
        return OrgUnitServiceHelper.getRootOrgId();
    }
}
