package kd.hr.hrcs.bussiness.util;

import kd.hr.hbp.common.util.HRDateTimeUtils;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Conversions used by the role permission code.
 */
public class PermRoleUtil {

    private PermRoleUtil() {
    }

    /** The texts as Long ids; blank texts are left out, and a text that is not a number throws NumberFormatException. */
    public static Set<Long> str2LongSet(Set<String> values) {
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
}
