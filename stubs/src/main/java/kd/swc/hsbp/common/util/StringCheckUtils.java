/*
 * Stand-in for the payroll base library's name checks.
 */
package kd.swc.hsbp.common.util;

public final class StringCheckUtils {
    private static final String SPECIAL_CHARS = "【】[]";

    /** Whether the name holds one of 【 】 [ ]. */
    public static boolean checkNameIsContainSpecialChar(String name) {
        if (name == null) {
            return false;
        }
        for (char c : SPECIAL_CHARS.toCharArray()) {
            if (name.indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }
}
