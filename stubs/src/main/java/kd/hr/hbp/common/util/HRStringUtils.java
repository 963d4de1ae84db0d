/*
 * Stand-in for the HR base library's string utilities: the platform's.
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.utils.StringUtils;

public final class HRStringUtils {
    public static boolean equals(String a, String b) {
        return StringUtils.equals(a, b);
    }

    public static boolean isEmpty(String s) {
        return StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
