/*
 * Stand-in for the host platform's record: values by property name in a named type. get("a.b")
 * walks references, a reference set through its id property ("org_id") is that reference, the
 * typed getters convert what is stored, and an entry collection that was never set reads as an
 * empty one of the entry's type.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;
    private boolean fromDatabase;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** True for a record that the store loaded: its save writes what changed in its entries (host.Store). */
    public boolean isFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    /** The values as stored, by property name (the host's store and dump read them). */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object id) {
        values.put("id", id);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (name.endsWith("_id") && values.get(name.substring(0, name.length() - 3)) instanceof DynamicObject) {
            return ((DynamicObject) values.get(name.substring(0, name.length() - 3))).getPkValue();
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = values.get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            // A reference set as its id alone reads that id.
            if ((head instanceof Number || head instanceof String) && "id".equals(name.substring(dot + 1))) {
                return head;
            }
        }
        return null;
    }

    public void set(String name, Object value) {
        if (name.endsWith("_id") && name.length() > 3) {
            setReference(name.substring(0, name.length() - 3), value);
            return;
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            rows.setParent(this);
            Object replaced = values.get(name);
            if (replaced instanceof DynamicObjectCollection && replaced != rows) {
                // The rows of the collection it replaces are removed, as rows taken out of it are.
                rows.getRemovedRows().addAll(((DynamicObjectCollection) replaced).getRemovedRows());
                rows.getRemovedRows().addAll((DynamicObjectCollection) replaced);
            }
        }
        values.put(name, value);
    }

    /**
     * Points the reference at the record with the id: one of the entity that the metadata names for
     * the field, else of the entity it referred to, else of the field's name. An empty id clears it.
     */
    private void setReference(String name, Object id) {
        long pk = Store.toId(id);
        Object held = values.get(name);
        if (pk == 0L) {
            values.remove(name);
            return;
        }
        if (held instanceof DynamicObject && ((DynamicObject) held).getLong("id") == pk) {
            return;
        }
        EntityType meta = type instanceof EntityType ? (EntityType) type : EntityMetadataCache.getDataEntityType(type.getName());
        String entity = meta.getRefEntity(name);
        if (entity == null) {
            entity = held instanceof DynamicObject ? ((DynamicObject) held).getDataEntityType().getName() : name;
        }
        DynamicObject ref = new DynamicObject(new DynamicObjectType(entity));
        ref.setPkValue(pk);
        values.put(name, ref);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return String.valueOf(v);
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && !((String) v).trim().isEmpty()) {
            return new BigDecimal(((String) v).trim()).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return 0L;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    /** Reads a date from a Date, epoch milliseconds or a "yyyy-MM-dd[ HH:mm:ss]" string. */
    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim().replace('T', ' ');
        if (s.isEmpty()) {
            return null;
        }
        String pattern = s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(s.length() > 19 ? s.substring(0, 19) : s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), this);
        values.put(name, rows);
        return rows;
    }

    /** A deep copy: references, entry rows and lists are copied, scalars are shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            copy.set(e.getKey(), copyValue(e.getValue()));
        }
        return copy;
    }

    private static Object copyValue(Object v) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType(), null);
            for (DynamicObject row : src) {
                rows.add(row.copy());
            }
            return rows;
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).copy();
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) v) {
                list.add(copyValue(item));
            }
            return list;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
