/*
 * Host stand-in: runs the SQL statements that the code writes on the in-memory store. Table
 * t_<entity> (a "_s" suffix names the same entity) holds the entity's records; column fid is the id
 * and f<field> a field, f<ref>id a reference's id. Forms: "update <table> set <col> = ?|<literal>, …
 * [where <col> = ?|<literal> and <col> in (<values>|?) …]".
 */
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class Sql {
    private static final Pattern UPDATE = Pattern.compile(
            "(?is)\\s*update\\s+(\\w+)\\s+set\\s+(.+?)(?:\\s+where\\s+(.+?))?\\s*;?\\s*");
    private static final Pattern CONDITION = Pattern.compile(
            "(?is)\\s*(\\w+)\\s*(=|<>|!=|>=|<=|>|<|not\\s+in|in)\\s*(\\(.*?\\)|\\?|'[^']*'|[-\\w.]+)\\s*");

    private Sql() {
    }

    /** Runs an update; returns the number of records changed. */
    public static int update(String sql, Object[] params) {
        Matcher m = UPDATE.matcher(sql);
        if (!m.matches()) {
            throw new IllegalArgumentException("SQL form not supported: " + sql);
        }
        String entity = entity(m.group(1));
        int[] next = {0};
        List<String> sets = new ArrayList<>();
        List<Object> setValues = new ArrayList<>();
        for (String assignment : m.group(2).split(",")) {
            String[] parts = assignment.split("=", 2);
            sets.add(parts[0].trim());
            setValues.add(value(parts[1].trim(), params, next));
        }
        List<QFilter> filters = new ArrayList<>();
        if (m.group(3) != null) {
            for (String condition : m.group(3).split("(?i)\\s+and\\s+")) {
                Matcher c = CONDITION.matcher(condition);
                if (!c.matches()) {
                    throw new IllegalArgumentException("SQL condition not supported: " + condition);
                }
                String cp = c.group(2).toLowerCase().replaceAll("\\s+", " ");
                Object v = cp.endsWith("in") ? list(c.group(3), params, next) : value(c.group(3), params, next);
                filters.add(new QFilter(field(c.group(1)), cp, v));
            }
        }
        List<DynamicObject> records = Query.records(entity, filters.toArray(new QFilter[0]), null);
        for (DynamicObject record : records) {
            for (int i = 0; i < sets.size(); i++) {
                String column = sets.get(i);
                String field = field(column);
                Object value = setValues.get(i);
                Object current = record.get(field);
                if (!column.equalsIgnoreCase("f" + field) && current instanceof DynamicObject) {
                    // A reference column (f<ref>id) points the reference at the record with the id.
                    DynamicObject ref = new DynamicObject(((DynamicObject) current).getDataEntityType());
                    ref.setPkValue(value);
                    value = ref;
                }
                record.set(field, value);
            }
            Store.save(record);
        }
        return records.size();
    }

    private static String entity(String table) {
        String name = table.toLowerCase();
        name = name.startsWith("t_") ? name.substring(2) : name;
        return name.endsWith("_s") ? name.substring(0, name.length() - 2) : name;
    }

    /** fid is the id, f<ref>id a reference (compared and set by its id), f<field> a field. */
    private static String field(String column) {
        String name = column.toLowerCase();
        name = name.startsWith("f") ? name.substring(1) : name;
        return !"id".equals(name) && name.endsWith("id") ? name.substring(0, name.length() - 2) : name;
    }

    private static Object value(String token, Object[] params, int[] next) {
        if ("?".equals(token)) {
            return params[next[0]++];
        }
        if (token.startsWith("'")) {
            return token.substring(1, token.length() - 1);
        }
        return token.matches("-?\\d+") ? (Object) Long.valueOf(token) : token;
    }

    private static List<Object> list(String token, Object[] params, int[] next) {
        String inner = token.trim();
        inner = inner.startsWith("(") ? inner.substring(1, inner.length() - 1) : inner;
        List<Object> values = new ArrayList<>();
        for (String item : inner.split(",")) {
            Object v = value(item.trim(), params, next);
            values.addAll(v instanceof Object[] ? Arrays.asList((Object[]) v) : List.of(v));
        }
        return values;
    }
}
