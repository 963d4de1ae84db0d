/*
 * Stand-in for the host platform's business data reader: loads the referenced records of records
 * from the store. A reference field set to a bare id becomes a reference to that record, its entity
 * taken from the reference already there or from the entity's metadata.
 */
package kd.bos.data;

import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public final class BusinessDataReader {
    private BusinessDataReader() {
    }

    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        Map<String, String> references = EntityMetadataCache.getDataEntityType(type.getName()).getReferences();
        for (Object dataEntity : dataEntities) {
            DynamicObject record = (DynamicObject) dataEntity;
            for (Map.Entry<String, String> ref : references.entrySet()) {
                Object v = record.getValues().get(ref.getKey());
                if (v != null && !(v instanceof DynamicObject) && Store.toId(v) != 0L) {
                    DynamicObject target = new DynamicObject(new DynamicObjectType(ref.getValue()));
                    target.setPkValue(Store.toId(v));
                    record.set(ref.getKey(), target);
                }
            }
            Store.resolve(record, 2);
        }
    }
}
