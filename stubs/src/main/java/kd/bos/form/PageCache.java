// Stand-in for the host platform: the page cache of a page id, kept while the host runs. Puts
// are kept at once (saveChanges has nothing left to write); worker threads share the values.
package kd.bos.form;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PageCache implements IPageCache {

    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, String>> BIG_OBJECTS = new ConcurrentHashMap<>();
    private final Map<String, String> values;
    private final Map<String, String> bigObjects;

    public PageCache(String pageId) {
        this.values = PAGES.computeIfAbsent(pageId, k -> Collections.synchronizedMap(new HashMap<>()));
        this.bigObjects = BIG_OBJECTS.computeIfAbsent(pageId, k -> new ConcurrentHashMap<>());
    }

    public static void reset() {
        PAGES.clear();
        BIG_OBJECTS.clear();
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public void batchRemove(List<String> keys) {
        keys.forEach(values::remove);
    }

    @Override
    public String getBigObject(String key) {
        return bigObjects.get(key);
    }

    @Override
    public void putBigObject(String key, String value) {
        bigObjects.put(key, value);
    }

    @Override
    public Map<String, String> getAll() {
        synchronized (values) {
            return new HashMap<>(values);
        }
    }

    @Override
    public void put(Map<String, String> values) {
        this.values.putAll(values);
    }

    @Override
    public void saveChanges() {
    }
}
