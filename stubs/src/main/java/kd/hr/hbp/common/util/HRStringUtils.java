// Stand-in for the host's HR base layer: string checks.
package kd.hr.hbp.common.util;

public class HRStringUtils {

    private HRStringUtils() {
    }

    /** Null, empty or only blanks: the record checks write a blank for "no message". */
    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isBlank(String text) {
        return isEmpty(text);
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Equal texts of two values (null equals only null). */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean startsWithIgnoreCase(String text, String prefix) {
        return text != null && prefix != null && text.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    public static boolean endsWithIgnoreCase(String text, String suffix) {
        return text != null && suffix != null && text.regionMatches(true, text.length() - suffix.length(), suffix, 0, suffix.length());
    }
}
