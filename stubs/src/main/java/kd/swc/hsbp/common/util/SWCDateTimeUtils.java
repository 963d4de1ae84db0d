/*
 * Stand-in for the payroll base library's date utilities.
 */
package kd.swc.hsbp.common.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public final class SWCDateTimeUtils {
    private SWCDateTimeUtils() {
    }

    private static LocalDate day(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** Whether the day of first lies before the day of second. */
    public static boolean dayBefore(Date first, Date second) {
        return day(first).isBefore(day(second));
    }

    /** Whether the day of first lies after the day of second. */
    public static boolean dayAfter(Date first, Date second) {
        return day(first).isAfter(day(second));
    }
}
