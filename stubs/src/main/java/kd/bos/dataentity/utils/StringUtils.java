/*
 * Stand-in for the host platform's string utility.
 */
package kd.bos.dataentity.utils;

import java.util.Objects;

public final class StringUtils {
    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
