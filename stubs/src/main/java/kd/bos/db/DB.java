/*
 * Stand-in for the host platform's database access: ids come from the in-memory store's sequence.
 */
package kd.bos.db;

import host.Store;

public final class DB {
    private DB() {
    }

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
}
