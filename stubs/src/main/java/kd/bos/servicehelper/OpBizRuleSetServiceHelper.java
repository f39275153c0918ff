// Stand-in for the host platform: the operation business-rule settings. The stand-in keeps no
// rule cache; clearing it is shown to the user's record of the run.
package kd.bos.servicehelper;

import kd.bos.host.Host;

public class OpBizRuleSetServiceHelper {

    private OpBizRuleSetServiceHelper() {
    }

    public static void clearCache() {
        Host.show("operation rule cache cleared");
    }
}
