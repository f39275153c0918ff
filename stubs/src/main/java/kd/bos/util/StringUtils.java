// Stand-in for the host platform: string checks.
package kd.bos.util;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /** Splits the text at any of the separators, leaving out empty parts when asked. */
    public static String[] split(String text, boolean removeEmpty, char[] separators) {
        java.util.List<String> parts = new java.util.ArrayList<>();
        StringBuilder part = new StringBuilder();
        for (char c : (text == null ? "" : text).toCharArray()) {
            if (new String(separators).indexOf(c) >= 0) {
                parts.add(part.toString());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        parts.add(part.toString());
        if (removeEmpty) {
            parts.removeIf(String::isEmpty);
        }
        return parts.toArray(new String[0]);
    }
}
