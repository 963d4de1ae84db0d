/*
 * Stand-in for the host platform's database access: ids come from the in-memory store's sequence,
 * and SQL runs through host.Sql on the same store.
 */
package kd.bos.db;

import java.sql.SQLException;
import java.util.List;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

import host.Sql;
import host.Store;

public final class DB {
    public static long genLongId(String tableName) {
        return Store.nextId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }

    /** Runs the select on the store and hands its rows to the handler as a result set. */
    public static <T> T query(String routeKey, String sql, Object[] params, ResultSetHandler<T> handler) {
        List<Object[]> rows = Sql.query(sql, params);
        try (CachedRowSet rs = RowSetProvider.newFactory().createCachedRowSet()) {
            int width = rows.isEmpty() ? 0 : rows.get(0).length;
            RowSetMetaDataImpl meta = new RowSetMetaDataImpl();
            meta.setColumnCount(width);
            for (int i = 1; i <= width; i++) {
                meta.setColumnType(i, java.sql.Types.JAVA_OBJECT);
                meta.setColumnName(i, "c" + i);
            }
            rs.setMetaData(meta);
            for (Object[] row : rows) {
                rs.moveToInsertRow();
                for (int i = 0; i < width; i++) {
                    rs.updateObject(i + 1, row[i]);
                }
                rs.insertRow();
            }
            rs.moveToCurrentRow();
            rs.beforeFirst();
            return handler.handle(rs);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } catch (Exception e) {
            throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
        }
    }
}
