/*
 * Stand-in for the host platform's ORM: ids come from the in-memory store's sequence.
 */
package kd.bos.orm;

import kd.bos.db.DB;
import kd.bos.entity.EntityType;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return DB.genLongId(entityName);
    }

    public long[] genLongIds(EntityType type, int count) {
        return genLongIds(type.getName(), count);
    }

    public long[] genLongIds(String entityName, int count) {
        return DB.genLongIds(entityName, count);
    }
}
