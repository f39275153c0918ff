// Stand-in for the host platform: switches the cache of referenced base data. The stand-in's
// store keeps no such cache (each load reads the current rows), so only the switch is kept.
package kd.bos.orm.datamanager;

public final class CachedLoadReferenceObjectManager {

    private static final ThreadLocal<Boolean> DISABLED = ThreadLocal.withInitial(() -> false);

    private CachedLoadReferenceObjectManager() {
    }

    public static void disableRefBasedataCache(boolean disable) {
        DISABLED.set(disable);
    }

    public static boolean isRefBasedataCacheDisabled() {
        return DISABLED.get();
    }
}
