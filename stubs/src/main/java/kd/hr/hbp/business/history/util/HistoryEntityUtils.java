// Stand-in for the host's HR base layer: helpers of history-model entities.
package kd.hr.hbp.business.history.util;

import kd.bos.dataentity.entity.DynamicObject;

public class HistoryEntityUtils {

    /**
     * The id a field holds: a reference's id (also for a path ending in ".id"), or the field's own
     * value as a long; null when empty.
     */
    public static Long getDynamicObjectFieldId(DynamicObject dy, String field) {
        String path = field.endsWith(".id") ? field.substring(0, field.length() - 3) : field;
        Object value = dy.get(path);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }
}
