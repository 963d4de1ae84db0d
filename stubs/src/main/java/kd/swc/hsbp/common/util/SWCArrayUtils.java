/*
 * Stand-in for the payroll base library's array utility.
 */
package kd.swc.hsbp.common.util;

public final class SWCArrayUtils {
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
