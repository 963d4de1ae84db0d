/*
 * Stand-in for the HR base library's date display by field: a date field shows as yyyy-MM-dd.
 */
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class HRInteDateTimeUtil {
    public static String formatDate(String entityNumber, String field, Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
