/*
 * Stand-in for the host platform's record type: only the type's name (the entity number, or the
 * entry's key for entry rows) is kept; properties are whatever a record holds, and the declared
 * ones are those of the entity's metadata (EntityMetadataCache).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;

public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The fields that the metadata declares for this type, in their order. */
    public List<IDataEntityProperty> getProperties() {
        EntityType type = this instanceof EntityType ? (EntityType) this : EntityMetadataCache.getDataEntityType(name);
        return new ArrayList<>(type.getFields().values());
    }

    @Override
    public String toString() {
        return name;
    }
}
