// Stand-in for the host platform's permission module: form helpers. The stand-in runs without a
// standard blacklist of apps or clouds.
package kd.bos.permission.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class PermFormCommonUtil {

    private PermFormCommonUtil() {
    }

    /** Whether there is one enabled org (bos_org) only. */
    public static boolean isSingleOrg() {
        return Store.query("bos_org", new QFilter("enable", "=", true)).size() == 1;
    }

    /** Closes the form in the browser, without asking its plug-ins again. */
    public static void closeClientForm(IFormView view) {
        ((FormView) view).closeWithoutAsking();
    }

    public static List<String> getAppIdsFromStdBlackList() {
        return new ArrayList<>();
    }

    public static List<String> getCloudIdsFromStdBlackList() {
        return new ArrayList<>();
    }
}
