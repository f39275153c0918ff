/*
 * Null and blank checks on text and objects; each Not variant only negates its partner.
 */
package kd.hr.hrcs.common.util;

/**
 * 活动配置页的空值判断。
 */
public class ActivityUtil {

    private ActivityUtil() {
    }

    /** 文本为 null 或空串。 */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /** 值为 null 或其文本为空白。 */
    public static boolean isEmptyString(Object value) {
        // Unlike isEmpty, this calls toString and trims it, so " " is empty here but not for
        // isEmpty.
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotEmptyString(Object value) {
        return !isEmptyString(value);
    }

    public static boolean isNullObject(Object value) {
        return value == null;
    }
}
