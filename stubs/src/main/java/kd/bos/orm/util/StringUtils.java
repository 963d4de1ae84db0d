/*
 * Stand-in for the host platform's ORM string utilities.
 */
package kd.bos.orm.util;

public final class StringUtils {
    public static boolean isEmpty(String s) {
        return kd.bos.dataentity.utils.StringUtils.isEmpty(s);
    }
}
