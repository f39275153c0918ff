// Stand-in for the host's HR base layer: the base-data configuration of a form: whether its data
// goes through audit (a row of hbp_basedataconfig for the form with audit on).
package kd.hr.hbp.business.util;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class HRBaseDataConfigUtil {

    private HRBaseDataConfigUtil() {
    }

    public static boolean getAudit(String formId) {
        return !Store.query("hbp_basedataconfig", new QFilter("entity", "=", formId), new QFilter("audit", "=", Boolean.TRUE)).isEmpty();
    }
}
