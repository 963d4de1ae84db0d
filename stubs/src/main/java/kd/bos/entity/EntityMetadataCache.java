/*
 * Stand-in for the host platform's entity metadata cache: an entity's type, with the reference
 * fields that its metadata (metadata/<entity>.json on the class path, {"references": {field:
 * entity}}) names; an entity without a file has a type with no known references.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public final class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private EntityMetadataCache() {
    }

    public static synchronized MainEntityType getDataEntityType(String entity) {
        return TYPES.computeIfAbsent(entity, EntityMetadataCache::read);
    }

    private static MainEntityType read(String entity) {
        MainEntityType type = new MainEntityType(entity);
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + entity + ".json")) {
            if (in != null) {
                JSONObject meta = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                JSONObject refs = meta.getJSONObject("references");
                if (refs != null) {
                    refs.forEach((field, refEntity) -> type.getReferences().put(field, refEntity.toString()));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("metadata of " + entity + " can't be read", e);
        }
        return type;
    }
}
