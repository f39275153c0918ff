// Stand-in for the host platform: the apps and clouds the run mode hides. The stand-in runs in a
// mode that hides none: the blacklists are empty (lists of quoted ids joined by commas otherwise).
package kd.bos.servicehelper.runmode;

public class RunModeServiceHelper {

    private RunModeServiceHelper() {
    }

    public static String getAppIdFromBlacklist() {
        return "";
    }

    public static String getCloudIdsFromBlackList() {
        return "";
    }

    /** The forms of the app (by number) that the run mode hides. */
    public static String getEntityNumFromBlacklist(String appNumber) {
        return "";
    }
}
