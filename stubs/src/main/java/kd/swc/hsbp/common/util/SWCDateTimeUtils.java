/*
 * Stand-in for the payroll base library's date utilities.
 */
package kd.swc.hsbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class SWCDateTimeUtils {
    private SWCDateTimeUtils() {
    }

    /** The date as text in the pattern; null for no date. */
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** The date cut to what the pattern keeps (yyyy-MM-dd drops the time of day). */
    public static Date formatDateToDate(Date date, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.parse(format.format(date));
    }

    /** Reads "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss". */
    public static Date parseDate(String text) throws ParseException {
        String s = text.trim();
        return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
    }
}
