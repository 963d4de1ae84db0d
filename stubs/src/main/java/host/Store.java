/*
 * Host stand-in: the in-memory database of one process, keyed by entity number, loaded from and
 * dumped to JSON. Records go in and out as copies; a reference whose type names a stored entity
 * reads as that record's current values. The save of a record that the store loaded writes what
 * changed in its entries: the rows it holds, less the rows taken out; other stored rows stay.
 */
package host;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Store {
    /** The JSON key that names a reference's entity where the field's name doesn't. */
    public static final String ENTITY_KEY = "$entity";
    private static final AtomicLong NEXT_ID = new AtomicLong(1_000_000L);
    private static Map<String, Map<Long, DynamicObject>> tables = new LinkedHashMap<>();

    public static long nextId() {
        return NEXT_ID.getAndIncrement();
    }

    public static long toId(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        return id == null || id.toString().isEmpty() ? 0L : Long.parseLong(id.toString());
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static DynamicObject load(String entity, Object id) {
        DynamicObject stored = tables.getOrDefault(entity, Map.of()).get(toId(id));
        return stored == null ? null : loaded(stored);
    }

    private static DynamicObject loaded(DynamicObject stored) {
        DynamicObject record = resolve(stored.copy(), 2);
        record.setFromDatabase(true);
        return record;
    }

    public static List<DynamicObject> all(String entity) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : tables.getOrDefault(entity, Map.of()).values()) {
            result.add(loaded(stored));
        }
        return result;
    }

    /** Stores a copy of the record under its type's name, giving it and its entry rows ids. */
    public static void save(DynamicObject obj) {
        assignIds(obj);
        Map<Long, DynamicObject> table = table(obj.getDataEntityType().getName());
        DynamicObject copy = obj.copy();
        DynamicObject stored = obj.isFromDatabase() ? table.get(toId(obj.getPkValue())) : null;
        if (stored != null) {
            keepStoredRows(obj, stored, copy);
        }
        table.put(toId(obj.getPkValue()), copy);
    }

    /** Adds to each entry of the copy the stored rows that the record neither holds nor took out. */
    private static void keepStoredRows(DynamicObject obj, DynamicObject stored, DynamicObject copy) {
        for (Map.Entry<String, Object> e : stored.getValues().entrySet()) {
            if (!(e.getValue() instanceof DynamicObjectCollection)) {
                continue;
            }
            Set<Long> written = new HashSet<>();
            Object held = obj.getValues().get(e.getKey());
            if (held instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) held).forEach(row -> written.add(toId(row.getPkValue())));
                ((DynamicObjectCollection) held).getRemovedRows().forEach(row -> written.add(toId(row.getPkValue())));
            }
            DynamicObjectCollection rows = copy.getDynamicObjectCollection(e.getKey());
            for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                if (!written.contains(toId(row.getPkValue()))) {
                    rows.add(row);
                }
            }
        }
    }

    public static boolean delete(String entity, Object id) {
        return tables.getOrDefault(entity, new LinkedHashMap<>()).remove(toId(id)) != null;
    }

    private static void assignIds(DynamicObject obj) {
        if (toId(obj.getPkValue()) == 0L) {
            obj.setPkValue(nextId());
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row.get("seq") == null) {
                        row.set("seq", seq);
                    }
                    seq++;
                    assignIds(row);
                }
            }
        }
    }

    /** Reads each reference of the record whose type names a stored entity as that record's current values. */
    public static DynamicObject resolve(DynamicObject obj, int depth) {
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    resolve(row, depth);
                }
            } else if (v instanceof DynamicObject && depth > 0) {
                DynamicObject ref = (DynamicObject) v;
                DynamicObject stored = tables.getOrDefault(ref.getDataEntityType().getName(), Map.of())
                        .get(toId(ref.getPkValue()));
                e.setValue(resolve(stored == null ? ref : stored.copy(), depth - 1));
            }
        }
        return obj;
    }

    /** A copy of the whole store, for a transaction to roll back to. */
    public static Object snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
        tables.forEach((entity, rows) -> {
            Map<Long, DynamicObject> t = new LinkedHashMap<>();
            rows.forEach((id, row) -> t.put(id, row.copy()));
            copy.put(entity, t);
        });
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static void restore(Object snapshot) {
        tables = (Map<String, Map<Long, DynamicObject>>) snapshot;
    }

    public static void clear() {
        tables = new LinkedHashMap<>();
    }

    /** Seeds the store from {"entity": [ {record}, … ], …}. */
    public static void loadJson(JSONObject data) {
        for (String entity : data.keySet()) {
            table(entity);
            for (Object row : data.getJSONArray(entity)) {
                save(fromJson(entity, (JSONObject) row));
            }
        }
    }

    /** Builds a record of the entity from its JSON form: objects are references, arrays of objects entries. */
    public static DynamicObject fromJson(String entity, JSONObject json) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        for (Map.Entry<String, Object> e : json.entrySet()) {
            if (!ENTITY_KEY.equals(e.getKey())) {
                obj.set(e.getKey(), fromJsonValue(e.getKey(), e.getValue()));
            }
        }
        return obj;
    }

    private static Object fromJsonValue(String key, Object v) {
        if (v instanceof JSONObject) {
            JSONObject ref = (JSONObject) v;
            return fromJson(ref.containsKey(ENTITY_KEY) ? ref.getString(ENTITY_KEY) : key, ref);
        }
        if (v instanceof JSONArray) {
            JSONArray array = (JSONArray) v;
            if (!array.isEmpty() && array.get(0) instanceof JSONObject) {
                DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(key), null);
                for (Object row : array) {
                    rows.add(fromJson(key, (JSONObject) row));
                }
                return rows;
            }
            List<Object> list = new ArrayList<>();
            array.forEach(item -> list.add(fromJsonValue(key, item)));
            return list;
        }
        if (v instanceof Integer) {
            v = ((Integer) v).longValue();
        }
        if (v instanceof Long && "id".equals(key)) {
            NEXT_ID.accumulateAndGet((Long) v + 1, Math::max);
        }
        return v instanceof Double || v instanceof Float ? new BigDecimal(v.toString()) : v;
    }

    /** Every entity in the store, each a list of records. */
    public static JSONObject toJson() {
        JSONObject out = new JSONObject(true);
        tables.forEach((entity, rows) -> {
            JSONArray array = new JSONArray();
            rows.values().forEach(row -> array.add(toJson(row, null)));
            out.put(entity, array);
        });
        return out;
    }

    private static JSONObject toJson(DynamicObject obj, String key) {
        JSONObject json = new JSONObject(true);
        String typeName = obj.getDataEntityType().getName();
        if (key != null && !key.equals(typeName)) {
            json.put(ENTITY_KEY, typeName);
        }
        obj.getValues().forEach((k, v) -> json.put(k, toJsonValue(k, v)));
        return json;
    }

    private static Object toJsonValue(String key, Object v) {
        if (v instanceof DynamicObjectCollection) {
            JSONArray array = new JSONArray();
            ((DynamicObjectCollection) v).forEach(row -> array.add(toJson(row, null)));
            return array;
        }
        if (v instanceof DynamicObject) {
            return toJson((DynamicObject) v, key);
        }
        if (v instanceof List) {
            JSONArray array = new JSONArray();
            ((List<?>) v).forEach(item -> array.add(toJsonValue(key, item)));
            return array;
        }
        if (v instanceof Date) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) v);
            boolean midnight = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0;
            return new SimpleDateFormat(midnight ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v;
    }
}
