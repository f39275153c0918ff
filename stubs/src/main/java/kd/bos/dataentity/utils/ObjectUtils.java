// Stand-in for the host platform: object checks.
package kd.bos.dataentity.utils;

public class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
