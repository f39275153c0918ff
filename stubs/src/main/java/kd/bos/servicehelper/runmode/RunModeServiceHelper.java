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

    /** The filters, and the field (an app id) not among the hidden apps when some are hidden. */
    public static kd.bos.orm.query.QFilter[] getAppIdBlacklistFilters(kd.bos.orm.query.QFilter[] filters, String field) {
        return blacklistFilters(filters, field, getAppIdFromBlacklist());
    }

    /** The filters, and the field (an entity id) not among the hidden entities when some are hidden. */
    public static kd.bos.orm.query.QFilter[] getEntityIdBlacklistFilters(kd.bos.orm.query.QFilter[] filters, String field) {
        return blacklistFilters(filters, field, getEntityIdFromBlacklist());
    }

    private static kd.bos.orm.query.QFilter[] blacklistFilters(kd.bos.orm.query.QFilter[] filters, String field, String blacklist) {
        if (blacklist == null || blacklist.isEmpty()) {
            return filters;
        }
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (String id : blacklist.split(",")) {
            ids.add(id.trim().replace("'", ""));
        }
        kd.bos.orm.query.QFilter[] all = java.util.Arrays.copyOf(filters, filters.length + 1);
        all[filters.length] = new kd.bos.orm.query.QFilter(field, "not in", ids);
        return all;
    }
}
