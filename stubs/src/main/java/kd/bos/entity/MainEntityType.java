/*
 * Stand-in for the host platform's entity type of a main record: its name, fields and entries, as
 * the entity metadata in src/main/resources/metadata declares them (EntityMetadataCache).
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {
    private final Map<String, EntityType> entries = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    /** The record's own type and its entries, by key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        all.putAll(entries);
        return all;
    }

    public Map<String, EntityType> getEntries() {
        return entries;
    }

    /** The fields of the record and of its entries, by name (the record's own first). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>(getFields());
        entries.values().forEach(entry -> entry.getFields().forEach(all::putIfAbsent));
        return all;
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }
}
