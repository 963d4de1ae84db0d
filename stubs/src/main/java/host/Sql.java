/*
 * Host stand-in: runs the SQL statements the code writes on the in-memory store. A table is
 * t_<entity>, or the table that an entity's metadata names for one of its entries; a column is
 * f<field>, f<ref>id or the column the metadata names; fid is the record's id, fentryid (fpkid)
 * and fseq an entry row's id and place. Statement forms: insert into <table>(<columns>)
 * values(?, …).
 */
package host;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;

public final class Sql {
    private static final Pattern INSERT = Pattern.compile(
            "\\s*insert\\s+into\\s+(\\w+)\\s*\\(([^)]*)\\)\\s*values\\s*\\(([^)]*)\\)\\s*", Pattern.CASE_INSENSITIVE);

    private Sql() {
    }

    /** Runs one statement with its parameters in place of the ?s. */
    public static void execute(String sql, Object[] params) {
        Matcher insert = INSERT.matcher(sql);
        if (!insert.matches()) {
            throw new IllegalArgumentException("SQL form not supported: " + sql);
        }
        String table = insert.group(1).toLowerCase(Locale.ROOT);
        String[] columns = insert.group(2).split(",");
        String[] values = insert.group(3).split(",");
        int next = 0;
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            row[i] = "?".equals(values[i].trim()) ? params[next++] : literal(values[i].trim());
        }
        insert(table, columns, row);
    }

    private static Object literal(String value) {
        return value.startsWith("'") ? value.substring(1, value.length() - 1) : new java.math.BigDecimal(value);
    }

    private static void insert(String table, String[] columns, Object[] row) {
        for (String entity : Store.entities()) {
            for (EntityType entry : EntityMetadataCache.getDataEntityType(entity).getEntries().values()) {
                if (entry.getTable().equals(table)) {
                    Object parentId = valueOf(columns, row, "fid");
                    DynamicObject record = Store.load(entity, parentId);
                    if (record == null) {
                        throw new IllegalArgumentException(entity + " has no record " + parentId);
                    }
                    fill(record.getDynamicObjectCollection(entry.getName()).addNew(), entry, columns, row, "fid");
                    Store.save(record);
                    return;
                }
            }
        }
        if (!table.startsWith("t_")) {
            throw new IllegalArgumentException("table not known: " + table);
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(table.substring(2));
        DynamicObject record = new DynamicObject(type);
        fill(record, type, columns, row, null);
        Store.save(record);
    }

    private static Object valueOf(String[] columns, Object[] row, String column) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].trim().equalsIgnoreCase(column)) {
                return row[i];
            }
        }
        return null;
    }

    private static void fill(DynamicObject obj, EntityType type, String[] columns, Object[] row, String parentColumn) {
        for (int i = 0; i < columns.length; i++) {
            String column = columns[i].trim().toLowerCase(Locale.ROOT);
            if (column.equals(parentColumn)) {
                continue;
            }
            if ("fid".equals(column) || "fentryid".equals(column) || "fpkid".equals(column)) {
                obj.setPkValue(row[i]);
            } else if ("fseq".equals(column)) {
                obj.set("seq", row[i]);
            } else {
                FieldProp field = field(type, column);
                if (field != null && field.getRefEntity() != null) {
                    DynamicObject ref = new DynamicObject(new DynamicObjectType(field.getRefEntity()));
                    ref.setPkValue(row[i]);
                    obj.set(field.getName(), ref);
                } else {
                    obj.set(field != null ? field.getName() : column.substring(1), row[i]);
                }
            }
        }
    }

    private static FieldProp field(EntityType type, String column) {
        for (IDataEntityProperty p : type.getFields().values()) {
            if (p instanceof FieldProp && ((FieldProp) p).getColumn().equalsIgnoreCase(column)) {
                return (FieldProp) p;
            }
        }
        return null;
    }
}
