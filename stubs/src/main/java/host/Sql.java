/*
 * Host stand-in: the one SQL executor on the in-memory store, for the statement forms the code
 * writes: "insert into T (cols) values (?,…)", "select count(x) from T [a] where c = v [and …]",
 * "update T set c = v[, …] where c = v | c in (…) [and …]", "select c, … from T where …".  A table t_<entity> (or t_<entity>_s)
 * is that entity, columns f<field> its fields (f<ref>id a reference's id) and fid its id; an entry table named in
 * sqltables.json ({table: "entity.entry"}) holds the entry's rows, fid being the record's id,
 * fentryid (fpkid) the row's id and fseq its seq; where an entity's metadata (EntityMetadataCache)
 * gives a field's column, that column is the field. Values are literals or ? parameters.
 */
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;

public final class Sql {
    private static final Pattern INSERT = Pattern.compile(
            "(?is)\\s*insert\\s+into\\s+(\\w+)\\s*\\(([^)]*)\\)\\s*values\\s*\\(([^)]*)\\)\\s*");
    private static final Pattern COUNT = Pattern.compile(
            "(?is)\\s*select\\s+count\\s*\\([^)]*\\)\\s+from\\s+(\\w+)(?:\\s+(?!where\\b)\\w+)?(?:\\s+where\\s+(.*))?");
    private static final Pattern SELECT = Pattern.compile("(?is)\\s*select\\s+(.+?)\\s+from\\s+(\\w+)\\s+where\\s+(.*)");
    private static final Pattern UPDATE = Pattern.compile("(?is)\\s*update\\s+(\\w+)\\s+set\\s+(.*?)\\s+where\\s+(.*)");
    private static final Pattern CONDITION = Pattern.compile("(?is)\\s*(?:\\w+\\.)?(\\w+)\\s*(=|in)\\s*(\\([^)]*\\)|'[^']*'|\\?|[-\\w.]+)\\s*");
    private static JSONObject tables;

    /** Runs an insert or update; returns the rows touched. */
    public static int execute(String sql, Object[] params) {
        Args args = new Args(params);
        Matcher m = INSERT.matcher(sql);
        if (m.matches()) {
            return insert(m.group(1), split(m.group(2)), split(m.group(3)), args);
        }
        // UPDATE needs a where clause, so "update T set c = v" alone throws here; in SQL it
        // updates every row.
        m = UPDATE.matcher(sql);
        if (m.matches()) {
            List<Object[]> values = new ArrayList<>();
            for (String assign : split(m.group(2))) {
                String[] kv = assign.split("=", 2);
                values.add(new Object[] {kv[0].trim(), value(kv[1], args)});
            }
            List<Object[]> where = conditions(m.group(3), args);
            int count = 0;
            for (Row row : rows(m.group(1))) {
                if (row.matches(where)) {
                    values.forEach(v -> row.set((String) v[0], v[1]));
                    row.save();
                    count++;
                }
            }
            return count;
        }
        throw new IllegalArgumentException("SQL form not supported: " + sql);
    }

    /** Runs a select; returns its rows, each an array of the selected values. */
    public static List<Object[]> query(String sql, Object[] params) {
        Matcher m = COUNT.matcher(sql);
        if (!m.matches()) {
            throw new IllegalArgumentException("SQL form not supported: " + sql);
        }
        List<Object[]> where = m.group(2) == null ? new ArrayList<>() : conditions(m.group(2), new Args(params));
        // The argument of count(x) is ignored, so every row that meets the conditions counts;
        // SQL's COUNT(column) leaves out the rows whose column is null.
        long count = rows(m.group(1)).stream().filter(r -> r.matches(where)).count();
        List<Object[]> result = new ArrayList<>();
        result.add(new Object[] {count});
        return result;
    }

    /** Runs a select of columns; returns its rows, each column's value under the name the statement gives it. */
    public static List<Map<String, Object>> select(String sql, Object[] params) {
        Matcher m = SELECT.matcher(sql);
        if (!m.matches()) {
            throw new IllegalArgumentException("SQL form not supported: " + sql);
        }
        List<Object[]> where = conditions(m.group(3), new Args(params));
        List<Map<String, Object>> result = new ArrayList<>();
        for (Row row : rows(m.group(2))) {
            if (row.matches(where)) {
                Map<String, Object> values = new LinkedHashMap<>();
                split(m.group(1)).forEach(column -> values.put(column, row.get(column.toLowerCase(Locale.ROOT))));
                result.add(values);
            }
        }
        return result;
    }

    private static int insert(String table, List<String> columns, List<String> values, Args args) {
        String[] entry = entryOf(table);
        DynamicObject obj = new DynamicObject(new DynamicObjectType(
                entry == null ? entityOf(table) : entry[1]));
        Object parentId = null;
        for (int i = 0; i < columns.size(); i++) {
            String column = columns.get(i).toLowerCase(Locale.ROOT);
            Object v = value(values.get(i), args);
            if (entry != null && "fid".equals(column)) {
                parentId = v;
            } else {
                put(obj, entry == null ? entityOf(table) : entry[0], entry == null ? null : entry[1], column, v);
            }
        }
        if (entry == null) {
            Store.save(obj);
            return 1;
        }
        DynamicObject parent = Store.load(entry[0], parentId);
        if (parent == null) {
            throw new IllegalStateException(table + ": no " + entry[0] + " record " + parentId);
        }
        parent.getDynamicObjectCollection(entry[1]).add(obj);
        Store.save(parent);
        return 1;
    }

    /** Sets the column's field: the one the entity's metadata gives that column (a reference by its id), else f<field>. */
    private static void put(DynamicObject obj, String entity, String entry, String column, Object v) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        EntityType holder = entry == null ? type : type.getEntries().get(entry);
        if (holder != null) {
            for (IDataEntityProperty p : holder.getFields().values()) {
                FieldProp f = (FieldProp) p;
                if (f.getColumn().equalsIgnoreCase(column)) {
                    if (f.getRefEntity() == null) {
                        obj.set(f.getName(), v);
                    } else {
                        DynamicObject ref = new DynamicObject(new DynamicObjectType(f.getRefEntity()));
                        ref.setPkValue(v);
                        obj.set(f.getName(), ref);
                    }
                    return;
                }
            }
        }
        String field = field(column, entry != null);
        String ref = field.endsWith("id") && !"id".equals(field) ? field.substring(0, field.length() - 2) : null;
        if (ref != null && !obj.getValues().containsKey(field) && obj.get(ref) instanceof DynamicObject) {
            // f<ref>id of a reference the record holds points it at the record with the id.
            DynamicObject to = new DynamicObject(((DynamicObject) obj.get(ref)).getDataEntityType());
            to.setPkValue(v);
            obj.set(ref, to);
            return;
        }
        obj.set(field, v);
    }

    /** A row of the table: a stored record, or an entry row with the record that holds it. */
    private static final class Row {
        final DynamicObject record;
        final DynamicObject row;

        Row(DynamicObject record, DynamicObject row) {
            this.record = record;
            this.row = row;
        }

        Object get(String column) {
            if (row != null && "fid".equals(column)) {
                return record.getPkValue();
            }
            DynamicObject obj = row == null ? record : row;
            String field = field(column, row != null);
            if (!obj.getValues().containsKey(field) && field.endsWith("id") && !"id".equals(field)) {
                return obj.get(field.substring(0, field.length() - 2) + ".id");
            }
            return obj.get(field);
        }

        void set(String column, Object value) {
            put(row == null ? record : row, record.getDataEntityType().getName(),
                    row == null ? null : row.getDataEntityType().getName(), column.toLowerCase(Locale.ROOT), value);
        }

        boolean matches(List<Object[]> where) {
            for (Object[] c : where) {
                Object actual = get((String) c[0]);
                boolean hit = false;
                for (Object expected : (List<?>) c[1]) {
                    // Values match only by their trimmed text. A null therefore never matches, as
                    // in SQL. Numbers of equal value written differently, such as BigDecimal 1.5
                    // and 1.50, don't match here, though SQL compares them as equal numbers.
                    hit |= actual != null && expected != null && actual.toString().trim().equals(expected.toString().trim());
                }
                if (!hit) {
                    return false;
                }
            }
            return true;
        }

        void save() {
            Store.save(record);
        }
    }

    private static List<Row> rows(String table) {
        List<Row> rows = new ArrayList<>();
        String[] entry = entryOf(table);
        for (DynamicObject record : Store.all(entry == null ? entityOf(table) : entry[0])) {
            if (entry == null) {
                rows.add(new Row(record, null));
            } else {
                for (DynamicObject row : record.getDynamicObjectCollection(entry[1])) {
                    rows.add(new Row(record, row));
                }
            }
        }
        return rows;
    }

    /** Each condition as {column, [accepted values]}. */
    private static List<Object[]> conditions(String where, Args args) {
        List<Object[]> result = new ArrayList<>();
        for (String part : where.split("(?i)\\s+and\\s+")) {
            Matcher m = CONDITION.matcher(part);
            if (!m.matches()) {
                throw new IllegalArgumentException("SQL condition not supported: " + part);
            }
            List<Object> accepted = new ArrayList<>();
            if ("in".equalsIgnoreCase(m.group(2))) {
                String inner = m.group(3).trim();
                split(inner.substring(1, inner.length() - 1)).forEach(v -> accepted.add(value(v, args)));
            } else {
                accepted.add(value(m.group(3), args));
            }
            result.add(new Object[] {m.group(1).toLowerCase(Locale.ROOT), accepted});
        }
        return result;
    }

    private static String field(String column, boolean entryRow) {
        if (entryRow && ("fentryid".equals(column) || "fpkid".equals(column))) {
            return "id";
        }
        return column.startsWith("f") ? column.substring(1) : column;
    }

    private static Object value(String token, Args args) {
        token = token.trim();
        if ("?".equals(token)) {
            Object v = args.next();
            return v instanceof Character ? v.toString() : v;
        }
        if (token.startsWith("'")) {
            return token.substring(1, token.length() - 1);
        }
        // Only a whole-number literal becomes a Long. A decimal such as 2.5 stays text here, where
        // SQL reads it as a number.
        return token.matches("-?\\d+") ? Long.valueOf(token) : token;
    }

    private static List<String> split(String list) {
        List<String> parts = new ArrayList<>();
        for (String p : list.split(",")) {
            if (!p.trim().isEmpty()) {
                parts.add(p.trim());
            }
        }
        return parts;
    }

    private static String entityOf(String table) {
        String t = table.toLowerCase(Locale.ROOT);
        t = t.startsWith("t_") ? t.substring(2) : t;
        return t.endsWith("_s") ? t.substring(0, t.length() - 2) : t;
    }

    /** {entity, entry} of an entry table, or null. */
    private static synchronized String[] entryOf(String table) {
        if (tables == null) {
            tables = Resources.json("sqltables.json");
        }
        String entry = tables.getString(table.toLowerCase(Locale.ROOT));
        return entry == null ? null : entry.split("\\.", 2);
    }

    private static final class Args {
        private final Object[] params;
        private int next;

        Args(Object[] params) {
            this.params = params == null ? new Object[0] : params;
        }

        Object next() {
            return params[next++];
        }
    }
}
