// Stand-in for the host's HR base layer: an app cache, kept in memory; a value put with a time
// to live (seconds) is gone once that time has passed.
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HRAppCacheImpl implements IHRAppCache {

    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    @Override
    public void put(String key, Object value) {
        expiries.remove(key);
        values.put(key, value);
    }

    public void put(String key, Object value, int timeToLiveSeconds) {
        values.put(key, value);
        expiries.put(key, System.currentTimeMillis() + timeToLiveSeconds * 1000L);
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        Long expiry = expiries.get(key);
        if (expiry != null && expiry < System.currentTimeMillis()) {
            remove(key);
        }
        return type.cast(values.get(key));
    }

    @Override
    public void remove(String key) {
        values.remove(key);
        expiries.remove(key);
    }

    /** Empties the cache (the host starts afresh). */
    void clear() {
        values.clear();
        expiries.clear();
    }
}
