/*
 * Stand-in for the payroll base library's entity service: an entity's properties are those its
 * stored records hold, its fields those its metadata (EntityMetadataCache) declares; copies a
 * record's values onto another.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public final class SWCEntityServiceHelper {
    public static String getSelectProperties(String entityNumber) {
        Set<String> names = new LinkedHashSet<>();
        names.add("id");
        for (DynamicObject record : Store.all(entityNumber)) {
            names.addAll(record.getValues().keySet());
        }
        return String.join(",", names);
    }

    /** The record's field names in the entity's metadata, then each entry's as "entry.field". */
    public static List<String> getFields(MainEntityType type) {
        List<String> fields = new ArrayList<>(type.getFields().keySet());
        type.getEntries().forEach((key, entry) -> entry.getFields().keySet().forEach(f -> fields.add(key + "." + f)));
        return fields;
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
