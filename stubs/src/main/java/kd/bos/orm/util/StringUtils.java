// Stand-in for the host platform: string checks.
package kd.bos.orm.util;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
