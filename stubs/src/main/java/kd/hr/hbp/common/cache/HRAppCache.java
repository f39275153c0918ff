// Stand-in for the host's HR base layer: the app caches, kept in memory for the run and emptied
// when the host starts afresh (kd.bos.host.Host.reset).
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HRAppCache {

    private static final Map<String, HRAppCacheImpl> CACHES = new ConcurrentHashMap<>();

    private HRAppCache() {
    }

    public static IHRAppCache get(String app) {
        return CACHES.computeIfAbsent(app, key -> new HRAppCacheImpl());
    }

    public static void reset() {
        CACHES.values().forEach(HRAppCacheImpl::clear);
    }
}
