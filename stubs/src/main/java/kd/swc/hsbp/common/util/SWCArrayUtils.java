/*
 * Stand-in for the payroll base library's array utility.
 */
package kd.swc.hsbp.common.util;

import kd.bos.dataentity.utils.ArrayUtils;

public final class SWCArrayUtils {
    public static boolean isEmpty(Object[] array) {
        return ArrayUtils.isEmpty(array);
    }
}
