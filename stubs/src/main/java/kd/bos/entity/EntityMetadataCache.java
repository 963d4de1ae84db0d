/*
 * Stand-in for the host platform's entity metadata cache: reads metadata/<entity>.json from the
 * class path ({"fields": {name: {"default", "ref", "column"}}, "entries": {key: {"fields"}}});
 * an entity without such a file has a bare type.
 */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.Resources;
import kd.bos.entity.property.FieldProp;

public final class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, EntityMetadataCache::read);
    }

    private static MainEntityType read(String entityName) {
        MainEntityType type = new MainEntityType(entityName);
        JSONObject json = Resources.json("metadata/" + entityName + ".json");
        fill(type, json);
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                EntityType entry = new EntityType(key);
                fill(entry, entries.getJSONObject(key));
                type.getEntries().put(key, entry);
            }
        }
        return type;
    }

    private static void fill(EntityType type, JSONObject json) {
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (String name : fields.keySet()) {
                JSONObject f = fields.getJSONObject(name);
                type.getFields().put(name, new FieldProp(name, f.get("default"), f.getString("ref"), f.getString("column")));
            }
        }
    }
}
