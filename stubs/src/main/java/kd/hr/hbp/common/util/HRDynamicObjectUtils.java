/*
 * Stand-in for the HR base library's record utilities.
 */
package kd.hr.hbp.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class HRDynamicObjectUtils {
    /** Copies every value of the source record, references and entries as copies, into the target. */
    public static void copy(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> e : source.copy().getValues().entrySet()) {
            target.set(e.getKey(), e.getValue());
        }
    }
}
