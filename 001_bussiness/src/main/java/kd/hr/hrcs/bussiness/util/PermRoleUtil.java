package kd.hr.hrcs.bussiness.util;

import java.lang.reflect.Array;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * Conversions used by the role permission code.
 */
public class PermRoleUtil {

    private PermRoleUtil() {
    }

    /** The texts as Long ids; blank texts are left out, and a text that is not a number throws NumberFormatException. */
    public static Set<Long> str2LongSet(Set<String> values) {
        // Texts are trimmed, so " 12 " gives 12; null and blank texts are dropped, and repeated
        // ids collapse in the set.
        return values.stream().filter(value -> value != null && !value.trim().isEmpty())
                .map(value -> Long.valueOf(value.trim())).collect(Collectors.toSet());
    }

    /** The start of the date's day. */
    public static Date formatStartDate(Date date) {
        return HRDateTimeUtils.splitYYYY_MM_DD(date);
    }

    /** The date the given number of months later (earlier when negative). */
    public static Date dateIncreaseByMonth(Date date, int months) {
        return HRDateTimeUtils.addMonth(date, months);
    }

    /** The values as an array of the type; whole numbers are read as the type when it is Long. */
    @SuppressWarnings("unchecked")
    public static <T> T[] convertArray(Class<T> type, Object[] values) {
        // A real T[] made through reflection, so the unchecked cast holds at runtime.
        T[] result = (T[]) Array.newInstance(type, values.length);
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            // Any Number becomes a Long when type is Long, with fractions cut (1.9 gives 1); any
            // other mismatch throws ClassCastException from type.cast.
            result[i] = type.cast(type == Long.class && value instanceof Number ? Long.valueOf(((Number) value).longValue()) : value);
        }
        return result;
    }

    /** A time kept by the server shown in the user's time zone (the server's zone here), to the second. */
    public static Date date2LocalTime(Date date) {
        if (date == null) {
            return null;
        }
        // Going to the zone and back keeps the instant; only the sub-second part is cut, e.g.
        // 10:15:30.750 gives 10:15:30.
        ZonedDateTime time = date.toInstant().atZone(ZoneId.systemDefault()).withNano(0);
        return Date.from(time.toInstant());
    }
}
