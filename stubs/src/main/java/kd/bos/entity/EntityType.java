/*
 * Stand-in for the host platform's entity type of a record or of an entry row: its name and its
 * fields, as the entity metadata in src/main/resources/metadata declares them.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();

    public EntityType(String name) {
        super(name);
    }

    /** This type's own fields by name. */
    public Map<String, IDataEntityProperty> getFields() {
        return fields;
    }
}
