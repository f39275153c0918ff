// Stand-in for the host platform: the network locks that keep two users from editing the same
// data with the same operation. A lock is held by a user per entity, operation and data id, while
// the host runs.
package kd.bos.form.operate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class MutexHelper {

    private static final Map<String, Long> LOCKS = new ConcurrentHashMap<>();

    private MutexHelper() {
    }

    public static void reset() {
        LOCKS.clear();
    }

    private static String key(String entityKey, String operationKey, Object dataId) {
        return entityKey + "|" + operationKey + "|" + dataId;
    }

    /** Takes the lock for the current user; false when another user holds it. */
    public static boolean require(String entityKey, Object dataId, String operationKey) {
        long user = RequestContext.get().getCurrUserId();
        return LOCKS.computeIfAbsent(key(entityKey, operationKey, dataId), k -> user) == user;
    }

    /** The user who holds the lock, or null. */
    public static Long getLockUser(String entityKey, Object dataId, String operationKey) {
        return LOCKS.get(key(entityKey, operationKey, dataId));
    }

    public static boolean release(String entityKey, String operationKey, Object dataId) {
        return LOCKS.remove(key(entityKey, operationKey, dataId)) != null;
    }
}
