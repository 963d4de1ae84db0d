/*
 * Stand-in for the host platform's business data reader: loads the referenced records of records
 * from the store. A reference field that the entity's metadata names and that holds a bare id
 * becomes a reference to that record.
 */
package kd.bos.data;

import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;

public final class BusinessDataReader {
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        EntityType meta = EntityMetadataCache.getDataEntityType(type.getName());
        for (Object dataEntity : dataEntities) {
            DynamicObject record = (DynamicObject) dataEntity;
            for (Map.Entry<String, Object> field : record.getValues().entrySet()) {
                Object v = field.getValue();
                String refEntity = meta.getRefEntity(field.getKey());
                if (refEntity != null && v != null && !(v instanceof DynamicObject) && Store.toId(v) != 0L) {
                    DynamicObject target = new DynamicObject(new DynamicObjectType(refEntity));
                    target.setPkValue(Store.toId(v));
                    field.setValue(target);
                }
            }
            Store.resolve(record, 2);
        }
    }
}
