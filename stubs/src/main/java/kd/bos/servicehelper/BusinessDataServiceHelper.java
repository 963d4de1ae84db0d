/*
 * Stand-in for the host platform's record loading service, on the in-memory store.
 */
package kd.bos.servicehelper;

import java.util.List;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {
    /** The first whole record that matches, or null. */
    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> records = Query.records(entityName, filters, null);
        return records.isEmpty() ? null : records.get(0);
    }

    /** Fills the records' references with the referenced records' stored values. */
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        for (Object dataEntity : dataEntities) {
            Store.resolve((DynamicObject) dataEntity, 2);
        }
    }
}
