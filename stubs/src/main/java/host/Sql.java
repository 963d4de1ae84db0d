/*
 * Host stand-in: the one SQL executor on the in-memory store, for the statement forms the code
 * writes. Table t_<entity> is the entity; column fid is the id, f<field> a field and f<ref>id a
 * reference's id. Supported so far: SELECT col, … FROM table WHERE col IN (?, …) | col = ?.
 */
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class Sql {
    private static final Pattern SELECT = Pattern.compile(
            "\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)\\s+WHERE\\s+(\\w+)\\s*(=\\s*\\?|IN\\s*\\(([?,\\s]*)\\))\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private Sql() {
    }

    /** Rows of a SELECT, each column under the name the statement gives it. */
    public static List<Map<String, Object>> query(String sql, Object[] params) {
        Matcher m = SELECT.matcher(sql);
        if (!m.matches()) {
            throw new IllegalArgumentException("SQL form not supported: " + sql);
        }
        String entity = entity(m.group(2));
        String[] columns = m.group(1).split(",");
        QFilter filter = new QFilter(field(entity, m.group(3).trim()), "in", Arrays.asList(params));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject record : Query.records(entity, filter.toArray(), null)) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String column : columns) {
                row.put(column.trim(), Query.values(record, field(entity, column.trim())).get(0));
            }
            rows.add(row);
        }
        return rows;
    }

    private static String entity(String table) {
        String name = table.toLowerCase(Locale.ROOT);
        name = name.startsWith("t_") ? name.substring(2) : name;
        return name.endsWith("_s") ? name.substring(0, name.length() - 2) : name;
    }

    /** fid is the id, f<ref>id the id of a reference (when no field has the longer name), else f<field>. */
    private static String field(String entity, String column) {
        String name = column.toLowerCase(Locale.ROOT);
        name = name.startsWith("f") ? name.substring(1) : name;
        if ("id".equals(name) || !name.endsWith("id")) {
            return name;
        }
        for (DynamicObject record : Store.all(entity)) {
            if (record.getValues().containsKey(name)) {
                return name;
            }
        }
        return name.substring(0, name.length() - 2) + ".id";
    }
}
