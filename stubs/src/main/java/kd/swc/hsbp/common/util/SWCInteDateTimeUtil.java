/*
 * Stand-in for the payroll base library's date display by field: the HR base library's.
 */
package kd.swc.hsbp.common.util;

import java.util.Date;

import kd.hr.hbp.common.util.HRInteDateTimeUtil;

public final class SWCInteDateTimeUtil {
    public static String formatDate(String entityNumber, String field, Date date) {
        return HRInteDateTimeUtil.formatDate(entityNumber, field, date);
    }
}
