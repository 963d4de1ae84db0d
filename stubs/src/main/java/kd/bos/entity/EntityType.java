/*
 * Stand-in for the host platform's entity type of a record or of an entry row: its name and its
 * fields, as the entity metadata in src/main/resources/metadata declares them.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;

public class EntityType extends DynamicObjectType {
    private final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();

    public EntityType(String name) {
        super(name);
    }

    /** The entity that the reference field refers to; null where the field is no reference. */
    public String getRefEntity(String field) {
        IDataEntityProperty p = fields.get(field);
        return p instanceof FieldProp ? ((FieldProp) p).getRefEntity() : null;
    }

    /** This type's own fields by name. */
    public Map<String, IDataEntityProperty> getFields() {
        return fields;
    }
}
