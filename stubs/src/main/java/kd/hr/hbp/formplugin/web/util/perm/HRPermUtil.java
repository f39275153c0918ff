// Stand-in for the host's HR base layer: permission helpers of forms.
package kd.hr.hbp.formplugin.web.util.perm;

import kd.bos.form.FormShowParameter;

public class HRPermUtil {

    private HRPermUtil() {
    }

    /** The app a form was opened in: the show parameter's app, else its custom parameter "appid". */
    public static String getAppIdFromShowParam(FormShowParameter parameter) {
        String appId = parameter.getAppId();
        return appId == null || appId.isEmpty() ? parameter.getCustomParam("appid") : appId;
    }
}
