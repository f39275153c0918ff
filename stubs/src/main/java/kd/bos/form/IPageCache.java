// Stand-in for the host platform: values kept for one open page.
package kd.bos.form;

import java.util.List;
import java.util.Map;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);

    void batchRemove(List<String> keys);

    /** A value too big for the page cache, kept apart from its other values. */
    String getBigObject(String key);

    void putBigObject(String key, String value);

    /** Every key and value of the page. */
    Map<String, String> getAll();

    void put(Map<String, String> values);

    /** Writes out the values put so far (a worker thread's puts become visible to the page). */
    void saveChanges();
}
