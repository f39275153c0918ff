// Stand-in for the host vendor's BI toolkit: map checks.
package com.kingdee.bos.qing.util;

import java.util.Map;

public class MapUtils {

    private MapUtils() {
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }
}
