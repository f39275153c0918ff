// Stand-in for the host's HR base layer: date arithmetic and formatting.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HRDateTimeUtils {

    private HRDateTimeUtils() {
    }

    /** The day of the date, at midnight. */
    public static Date splitYYYY_MM_DD(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** The date as yyyy-MM-dd. */
    public static String format(Date date, String pattern) {
        return new java.text.SimpleDateFormat(pattern).format(date);
    }

    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /** The date of a yyyy-MM-dd[ HH:mm:ss] text. */
    public static Date parseDate(String text) throws ParseException {
        return new SimpleDateFormat(text.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text.trim());
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /** Whether the first date's day is before the second date's day. */
    public static boolean dayBefore(Date date, Date other) {
        return splitYYYY_MM_DD(date).before(splitYYYY_MM_DD(other));
    }

    /** Whole units ("d" days, "h" hours, "m" minutes, else milliseconds) from the first date to the second. */
    public static long dateDiff(String unit, Date from, Date to) {
        long millis = to.getTime() - from.getTime();
        switch (unit) {
            case "d":
                return millis / 86_400_000L;
            case "h":
                return millis / 3_600_000L;
            case "m":
                return millis / 60_000L;
            default:
                return millis;
        }
    }

    /** The date as yyyy-MM-dd. */
    public static String formatDate(Date date) {
        return format(date);
    }

    /** Today, at the start of the day. */
    public static Date curDate() {
        return splitYYYY_MM_DD(new Date());
    }

    /** The day 365 days after today, at the start of the day. */
    public static Date curAfter365DayDate() {
        return addDay(curDate(), 365);
    }
}
