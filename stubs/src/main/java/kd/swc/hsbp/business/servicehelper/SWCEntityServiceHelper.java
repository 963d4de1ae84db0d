/*
 * Stand-in for the payroll base library's entity service: with no metadata, an entity's
 * properties are those its stored records hold; copies a record's values onto another.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public final class SWCEntityServiceHelper {
    private SWCEntityServiceHelper() {
    }

    public static String getSelectProperties(String entityNumber) {
        Set<String> names = new LinkedHashSet<>();
        names.add("id");
        for (DynamicObject record : Store.all(entityNumber)) {
            names.addAll(record.getValues().keySet());
        }
        return String.join(",", names);
    }

    /** Copies every value of source (entries deeply) onto target, except the ignored fields. */
    public static void transferDynamicObject(DynamicObject source, DynamicObject target, Set<String> ignoreFields,
            Set<String> ignoreEntryFields) {
        DynamicObject copy = source.copy();
        for (Map.Entry<String, Object> e : copy.getValues().entrySet()) {
            if (ignoreFields == null || !ignoreFields.contains(e.getKey())) {
                target.set(e.getKey(), e.getValue());
            }
        }
    }
}
