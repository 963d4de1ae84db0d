/*
 * Stand-in for the host platform's object utilities.
 */
package kd.bos.dataentity.utils;

import kd.swc.hsbp.common.util.SWCObjectUtils;

public final class ObjectUtils {
    /** Null, an empty text, collection, map or array. */
    public static boolean isEmpty(Object obj) {
        return SWCObjectUtils.isEmpty(obj);
    }
}
