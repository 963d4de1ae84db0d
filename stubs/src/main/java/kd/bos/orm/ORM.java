/*
 * Stand-in for the host platform's ORM: ids come from the in-memory store's sequence.
 */
package kd.bos.orm;

import host.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return Store.nextId();
    }
}
