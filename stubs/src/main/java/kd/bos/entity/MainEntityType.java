/*
 * Stand-in for the host platform's entity type of a main record: its name and, where its metadata
 * names them, its reference fields with the entity each refers to.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final Map<String, String> references = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    /** Reference field → the entity it refers to. */
    public Map<String, String> getReferences() {
        return references;
    }

    /** A new, empty record of this entity. */
    public Object createInstance() {
        return new DynamicObject(this);
    }
}
