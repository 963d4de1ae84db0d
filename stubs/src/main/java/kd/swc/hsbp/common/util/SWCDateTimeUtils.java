/*
 * Stand-in for the payroll base library's date utilities: parse, format, add days and check a
 * date text.
 */
package kd.swc.hsbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public final class SWCDateTimeUtils {
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{1,2}-\\d{1,2}( \\d{1,2}:\\d{1,2}:\\d{1,2})?");

    /** Reads "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss". */
    public static Date parseDate(String text) throws ParseException {
        if (text == null) {
            throw new ParseException("no date", 0);
        }
        String s = text.trim();
        return parseDate(s, s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        if (text == null) {
            throw new ParseException("no date", 0);
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(text.trim());
    }

    /** "yyyy-MM-dd HH:mm:ss", or null for no date. */
    public static String format(Date date) {
        return format(date, "yyyy-MM-dd HH:mm:ss");
    }

    /** "yyyy-MM-dd", or null for no date. */
    public static String formatDate(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** The date cut to what the pattern shows, for example to its day with "yyyy-MM-dd". */
    public static Date formatDateToDate(Date date, String pattern) throws ParseException {
        return parseDate(format(date, pattern), pattern);
    }

    public static Date addDay(Date date, long days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, (int) days);
        return c.getTime();
    }

    /** Whether the text is a real date in "yyyy-MM-dd[ HH:mm:ss]" form. */
    public static boolean validDateEffecitive(String text) {
        if (text == null || !DATE.matcher(text.trim()).matches()) {
            return false;
        }
        try {
            parseDate(text);
            return true;
        } catch (ParseException e) {
            return false;
        }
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

    public static int getYear(Date date) {
        return field(date, Calendar.YEAR);
    }

    /** The month, 1 to 12. */
    public static int getMonth(Date date) {
        return field(date, Calendar.MONTH) + 1;
    }

    private static int field(Date date, int field) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(field);
    }
}
