/*
 * Stand-in for the payroll base library's entity service: copies values between records.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class SWCEntityServiceHelper {
    private SWCEntityServiceHelper() {
    }

    /**
     * Copies every value of source onto target except the ignored properties; entries are copied
     * row by row. The callers pass no fourth argument (null).
     */
    public static void transferDynamicObject(DynamicObject source, DynamicObject target, Set<String> ignoreFields,
            Set<String> referenceFields) {
        for (Map.Entry<String, Object> e : source.copy().getValues().entrySet()) {
            if (ignoreFields != null && ignoreFields.contains(e.getKey())) {
                continue;
            }
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    row.getValues().remove("id");
                }
            }
            target.set(e.getKey(), v);
        }
    }
}
