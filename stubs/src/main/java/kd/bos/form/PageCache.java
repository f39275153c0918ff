// Stand-in for the host platform: the page cache of a page id, kept while the host runs. Puts
// are kept at once (saveChanges has nothing left to write); worker threads share the values.
package kd.bos.form;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PageCache implements IPageCache {

    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();
    private final Map<String, String> values;

    public PageCache(String pageId) {
        this.values = PAGES.computeIfAbsent(pageId, k -> Collections.synchronizedMap(new HashMap<>()));
    }

    public static void reset() {
        PAGES.clear();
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
