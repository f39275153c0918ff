// Stand-in for the host platform: object checks.
package kd.bos.dataentity.utils;

public class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /** Null, or an empty text, collection, map or array. */
    public static boolean isEmpty(Object value) {
        if (value instanceof Object[]) {
            return isEmpty((Object[]) value);
        }
        return value == null || value instanceof CharSequence && ((CharSequence) value).length() == 0
                || value instanceof java.util.Collection && ((java.util.Collection<?>) value).isEmpty()
                || value instanceof java.util.Map && ((java.util.Map<?, ?>) value).isEmpty();
    }

    public static boolean nullSafeEquals(Object a, Object b) {
        return java.util.Objects.equals(a, b);
    }
}
