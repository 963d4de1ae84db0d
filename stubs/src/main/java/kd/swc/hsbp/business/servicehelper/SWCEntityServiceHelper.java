/*
 * Stand-in for the payroll base library's entity metadata service: with no metadata, an entity's
 * properties are those its stored records hold.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.LinkedHashSet;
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
}
