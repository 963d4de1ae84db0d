/*
 * Host stand-in: runs QFilter conditions and select lists on the in-memory store. A path walks
 * references and entry rows (an entry path matches when any row matches); a select that names
 * entry fields gives one flat row per entry row, as the platform's query services do.
 */
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Query {
    /** Sharding hints in force, by entity: a query sees only the rows that meet its entity's hint. */
    private static final Map<String, QFilter> HINTS = new HashMap<>();

    /** Sets (or, with null, removes) the sharding hint of the entity. */
    public static void setHint(String entity, QFilter hint) {
        if (hint == null) {
            HINTS.remove(entity);
        } else {
            HINTS.put(entity, hint);
        }
    }

    private static boolean hinted(String entity, DynamicObject record) {
        QFilter hint = HINTS.get(entity);
        return hint == null || matches(record, hint);
    }

    /** Whole records of the entity that match every filter, sorted by orderBy when given. */
    public static List<DynamicObject> records(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : Store.all(entity)) {
            if (hinted(entity, record) && matches(record, filters)) {
                result.add(record);
            }
        }
        sort(result, orderBy);
        return result;
    }

    /** Flat rows of the selected fields ("path" or "path as alias"), one per entry row where entry fields are selected. */
    public static DynamicObjectCollection rows(String entity, String select, QFilter[] filters, String orderBy) {
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        List<String[]> fields = new ArrayList<>();
        for (String field : select.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            if (!parts[0].isEmpty()) {
                fields.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
            }
        }
        for (DynamicObject record : Store.all(entity)) {
            if (!hinted(entity, record)) {
                continue;
            }
            for (DynamicObject view : views(record, fields)) {
                if (matches(view, filters)) {
                    DynamicObject row = new DynamicObject(type);
                    for (String[] field : fields) {
                        List<Object> values = values(view, field[0]);
                        row.set(field[1], values.isEmpty() ? null : plain(values.get(0)));
                    }
                    rows.add(row);
                }
            }
        }
        sort(rows, orderBy);
        return rows;
    }

    /** The record once, or once per row of the first entry that the select names, with that entry cut to the row. */
    private static List<DynamicObject> views(DynamicObject record, List<String[]> fields) {
        for (String[] field : fields) {
            int dot = field[0].indexOf('.');
            String head = dot > 0 ? field[0].substring(0, dot) : field[0];
            Object v = record.getValues().get(head);
            if (v instanceof DynamicObjectCollection && !((DynamicObjectCollection) v).isEmpty()) {
                List<DynamicObject> views = new ArrayList<>();
                for (DynamicObject entryRow : (DynamicObjectCollection) v) {
                    DynamicObject view = new DynamicObject(record.getDataEntityType());
                    view.getValues().putAll(record.getValues());
                    DynamicObjectCollection one = new DynamicObjectCollection(entryRow.getDataEntityType(), null);
                    one.add(entryRow);
                    view.getValues().put(head, one);
                    views.add(view);
                }
                return views;
            }
        }
        return Collections.singletonList(record);
    }

    public static boolean matches(DynamicObject record, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !matches(record, filter)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean matches(DynamicObject record, QFilter filter) {
        boolean result = !(NEGATIONS.contains(filter.getCP()) && throughEmptyReference(record, filter.getProperty()))
                && test(values(record, filter.getProperty()), filter.getCP(), filter.getValue());
        for (Object[] nest : filter.getNests()) {
            boolean next = matches(record, (QFilter) nest[1]);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    /** Compares that SQL's null, as an outer join gives it through an empty reference, doesn't match. */
    private static final List<String> NEGATIONS = Arrays.asList("!=", "not in");

    /** True when the path walks through a reference that the record doesn't hold. */
    private static boolean throughEmptyReference(DynamicObject obj, String path) {
        int dot = path.indexOf('.');
        if (dot < 0 || obj.getValues().containsKey(path)) {
            return false;
        }
        Object head = obj.getValues().get(path.substring(0, dot));
        return head == null || head instanceof DynamicObject && throughEmptyReference((DynamicObject) head, path.substring(dot + 1));
    }

    /** Every value a path reaches: through references, and through each row of an entry. */
    public static List<Object> values(DynamicObject obj, String path) {
        if (obj.getValues().containsKey(path)) {
            return Collections.singletonList(obj.getValues().get(path));
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            return Collections.singletonList(obj.get(path));
        }
        Object head = obj.getValues().get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return values((DynamicObject) head, rest);
        }
        if (head instanceof DynamicObjectCollection) {
            List<Object> all = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) head) {
                all.addAll(values(row, rest));
            }
            return all;
        }
        // A reference held as a bare id reads as the record reads it.
        return Collections.singletonList(obj.get(path));
    }

    private static boolean test(List<Object> actuals, String cp, Object expected) {
        if (actuals.isEmpty()) {
            actuals = Collections.singletonList(null);
        }
        for (Object actual : actuals) {
            if (compare(plain(actual), cp, expected)) {
                return true;
            }
        }
        return false;
    }

    private static boolean compare(Object actual, String cp, Object expected) {
        switch (cp) {
            case "=":
                return eq(actual, expected);
            case "!=":
                return !eq(actual, expected);
            case "in":
                return expand(expected).stream().anyMatch(e -> eq(actual, e));
            case "not in":
                return expand(expected).stream().noneMatch(e -> eq(actual, e));
            case ">=":
                return order(actual, expected) >= 0 && actual != null;
            case "<":
                return order(actual, expected) < 0;
            case "like":
                return actual != null && like(actual.toString(), String.valueOf(expected));
            case "is null":
                return actual == null || "".equals(actual.toString().trim());
            case "is not null":
                return actual != null && !"".equals(actual.toString().trim());
            default:
                throw new IllegalArgumentException("compare not supported: " + cp);
        }
    }

    private static boolean like(String actual, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(actual).matches();
    }

    private static Collection<?> expand(Object expected) {
        if (expected instanceof Collection) {
            return (Collection<?>) expected;
        }
        if (expected instanceof Object[]) {
            return Arrays.asList((Object[]) expected);
        }
        if (expected instanceof long[]) {
            return Arrays.stream((long[]) expected).boxed().toList();
        }
        return Collections.singletonList(expected);
    }

    /** A reference compares as its id. */
    private static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static boolean eq(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            // A missing value is its column's default: an empty text, or 0 for a number such as a reference's id.
            Object given = a == null ? b : a;
            return given == null || "".equals(given.toString()) || given instanceof Number && number(given).signum() == 0;
        }
        return order(a, b) == 0;
    }

    /** Numbers by value, dates by time, booleans as 1/0, anything else as text; a missing value sorts first. */
    private static int order(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return DynamicObject.toDate(a).compareTo(DynamicObject.toDate(b));
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean truth(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Sorts by "field [asc|desc], …". */
    public static void sort(List<DynamicObject> list, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> c = (x, y) -> order(first(x, words[0]), first(y, words[0]));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            comparator = comparator == null ? c : comparator.thenComparing(c);
        }
        list.sort(comparator);
    }

    private static Object first(DynamicObject obj, String path) {
        List<Object> values = values(obj, path);
        return values.isEmpty() ? null : values.get(0);
    }

}
