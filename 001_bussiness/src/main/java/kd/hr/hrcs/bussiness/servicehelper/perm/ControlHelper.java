package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.List;
import java.util.Map;

import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;

/**
 * The controls built at run time for a role's data permissions, kept in the role page's cache so
 * that every dimension-group container of the page finds them by key.
 */
public class ControlHelper {

    private ControlHelper() {
    }

    /** Adds the container's controls to the page's control map and returns the merged map. */
    public static synchronized Map<String, Map<String, Object>> setSyncControlMap(PermPageCacheUtil pageCacheUtil,
            Map<String, Map<String, Object>> controlMap) {
        // Class-level synchronization keeps concurrent containers from losing each other's
        // controls. A later key overwrites an earlier one, and a null map writes back the cache
        // unchanged.
        Map<String, Map<String, Object>> merged = pageCacheUtil.getControlMap();
        if (controlMap != null) {
            merged.putAll(controlMap);
        }
        pageCacheUtil.setControlMap(merged);
        return merged;
    }

    /** Keeps the controls of each dimension group (group id → control keys). */
    public static synchronized void setSyncGrpControlMap(PermPageCacheUtil pageCacheUtil, Map<String, List<String>> grpControlMap) {
        // The whole group map is replaced, not merged with what the cache already holds.
        pageCacheUtil.setGrpControlMap(grpControlMap);
    }
}
