/*
 * Stand-in for the host platform's ORM: ids come from the in-memory store's sequence.
 */
package kd.bos.orm;

import host.Store;
import kd.bos.entity.EntityType;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return Store.nextId();
    }

    public long[] genLongIds(EntityType type, int count) {
        return genLongIds(type.getName(), count);
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }
}
