/*
 * Stand-in for the payroll base library's entity metadata service.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;

public final class SWCEntityServiceHelper {
    private SWCEntityServiceHelper() {
    }

    /** The record's field names, then each entry's as "entry.field". */
    public static List<String> getFields(MainEntityType type) {
        List<String> fields = new ArrayList<>(type.getFields().keySet());
        type.getEntries().forEach((key, entry) -> entry.getFields().keySet().forEach(f -> fields.add(key + "." + f)));
        return fields;
    }
}
