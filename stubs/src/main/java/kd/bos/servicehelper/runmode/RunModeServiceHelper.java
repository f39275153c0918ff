// Stand-in for the host platform: the apps and clouds the run mode hides. The stand-in runs in a
// mode that hides none: the blacklists are empty (lists of quoted ids joined by commas otherwise).
package kd.bos.servicehelper.runmode;

import java.util.HashMap;
import java.util.Map;

public class RunModeServiceHelper {

    private RunModeServiceHelper() {
    }

    public static String getAppIdFromBlacklist() {
        return "";
    }

    public static String getCloudIdsFromBlackList() {
        return "";
    }

    public static String getEntityIdFromBlacklist() {
        return "";
    }

    /** The hidden apps by id. */
    public static Map<String, String> getAppBlacklist() {
        return new HashMap<>(0);
    }

    /** The forms of the app (by number) that the run mode hides. */
    public static String getEntityNumFromBlacklist(String appNumber) {
        return "";
    }
}
