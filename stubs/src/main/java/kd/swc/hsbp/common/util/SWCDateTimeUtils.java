/*
 * Stand-in for the payroll base library's date utility.
 */
package kd.swc.hsbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class SWCDateTimeUtils {
    private SWCDateTimeUtils() {
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(text);
    }

    /** Whether the first date's day lies before the second date's day (times of day aside). */
    public static boolean dayBefore(Date first, Date second) {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        return day.format(first).compareTo(day.format(second)) < 0;
    }

    /** Whether the first date's day lies after the second date's day (times of day aside). */
    public static boolean dayAfter(Date first, Date second) {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        return day.format(first).compareTo(day.format(second)) > 0;
    }
}
