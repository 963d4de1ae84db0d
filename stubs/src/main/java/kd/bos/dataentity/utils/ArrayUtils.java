/*
 * Stand-in for the host platform's array utilities.
 */
package kd.bos.dataentity.utils;

public final class ArrayUtils {
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }
}
