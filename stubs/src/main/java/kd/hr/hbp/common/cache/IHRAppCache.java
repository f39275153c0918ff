// Stand-in for the host's HR base layer: a cache shared by every user of one app.
package kd.hr.hbp.common.cache;

public interface IHRAppCache {

    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}
