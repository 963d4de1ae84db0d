/*
 * Stand-in for the payroll base library's string utilities: the HR base library's.
 */
package kd.swc.hsbp.common.util;

import kd.hr.hbp.common.util.HRStringUtils;

public final class SWCStringUtils {
    public static boolean equals(String a, String b) {
        return HRStringUtils.equals(a, b);
    }

    public static boolean isEmpty(String s) {
        return HRStringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return HRStringUtils.isNotEmpty(s);
    }
}
