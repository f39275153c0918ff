/*
 * Keeps rule results per string key, and LinkedHashMap does the ordering and eviction while this
 * class sets only the size bound.
 */
package kd.hr.hrcs.bussiness.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.model.ruleengine.PolicyResult;

/**
 * 规则结果LRU缓存：按访问顺序，超过容量时淘汰最久未用的
 */
public class LruPolicyCacheMap extends LinkedHashMap<String, List<PolicyResult>> {

    private static final long serialVersionUID = 1L;

    private final int capacity;

    public LruPolicyCacheMap(int capacity) {
        // The third argument, true, orders entries by access, so a get moves its key to the newest
        // end and the eldest entry is the least recently used.
        super(16, 0.75f, true);
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, List<PolicyResult>> eldest) {
        // This is checked after each insert, so with capacity 2, putting a third key drops exactly
        // one entry.
        return size() > capacity;
    }
}
