// Stand-in for the host platform: helpers of the HR base platform's base-data forms.
package kd.hr.hbp.formplugin.web.util;

import kd.bos.form.FormShowParameter;

public class HRBaseDataUtils {

    private HRBaseDataUtils() {
    }

    /** Whether the page-label handling is to be skipped: the opener asked so by the custom parameter. */
    public static boolean skipControlPageLabel(FormShowParameter showParameter) {
        Object skip = showParameter.getCustomParam("skipControlPageLabel");
        return skip != null && "true".equals(skip.toString());
    }
}
