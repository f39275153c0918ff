package kd.hr.hrcs.bussiness.service.perm;

import java.time.LocalDate;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;

/**
 * The permission caches: text values in the hrcs app cache, grouped by type. A value put with
 * putCacheToday is read back until the end of the day it was put.
 */
public class HRPermCacheMgr {

    private static final String PREFIX = "hrcs_perm_";

    /**
     * Only fields are (de)serialised, so cached types need no getters or setters. JSON fields the
     * target type lacks are ignored.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static String getType4FieldPerm() {
        return "fieldperm";
    }

    public static String getType4UserRole() {
        return "userrole";
    }

    public static String getType4RoleDim() {
        return "roledim";
    }

    public static String getType4RoleDimValue() {
        return "roledimvalue";
    }

    public static String getType4DataRule() {
        return "datarule";
    }

    public static String getCache(String type, String key) {
        String stored = appCache().get(PREFIX + type + "_" + key, String.class);
        // Values are stored as the ISO date, "|", then the value. A value put on an earlier day
        // fails the prefix test and reads as null. The date comes from the JVM's default time
        // zone.
        String today = LocalDate.now() + "|";
        return stored != null && stored.startsWith(today) ? stored.substring(today.length()) : null;
    }

    public static void putCacheToday(String type, String key, String val) {
        // The key is registered before the value is put, so clearAllCache can find it.
        cachedKeys().add(PREFIX + type + "_" + key);
        appCache().put(PREFIX + type + "_" + key, LocalDate.now() + "|" + val);
    }

    /** Empties every permission cache. */
    public static void clearAllCache() {
        Set<String> keys = cachedKeys();
        // The loop runs over a copy of the key set so keys can be removed from it inside the loop.
        for (String key : keys.toArray(new String[0])) {
            appCache().remove(key);
            keys.remove(key);
        }
    }

    /** The keys put so far, kept in the app cache next to the values. */
    @SuppressWarnings("unchecked")
    private static Set<String> cachedKeys() {
        // The lock stops two callers in this JVM from each creating and putting their own key set.
        synchronized (HRPermCacheMgr.class) {
            Set<String> keys = appCache().get(PREFIX + "keys", Set.class);
            if (keys == null) {
                keys = ConcurrentHashMap.newKeySet();
                appCache().put(PREFIX + "keys", keys);
            }
            return keys;
        }
    }

    /**
     * The value cached today under type and key, or the loader's value, cached for today. Each
     * call gets objects of its own, read back from the cached JSON, since callers change them.
     */
    public static <T> T getCacheToday(String type, String key, TypeReference<T> valueType, Supplier<T> loader) {
        try {
            String cached = getCache(type, key);
            if (cached == null) {
                // The loader runs only on a miss. Its result is turned into JSON first, so even
                // this caller gets a fresh copy rather than the loader's own object.
                cached = MAPPER.writeValueAsString(loader.get());
                putCacheToday(type, key, cached);
            }
            return MAPPER.readValue(cached, valueType);
        } catch (JsonProcessingException e) {
            // JSON errors are rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    private static IHRAppCache appCache() {
        return HRAppCache.get("hrcs");
    }
}
