/*
 * Stand-in for the host platform's ORM: ids from the in-memory store's sequence.
 */
package kd.bos.orm;

import kd.bos.db.DB;
import kd.bos.entity.EntityType;

public final class ORM {
    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(EntityType type, int count) {
        return DB.genLongIds("t_" + type.getName(), count);
    }
}
