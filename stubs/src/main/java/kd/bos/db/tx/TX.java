/*
 * Stand-in for the host platform's transactions on the in-memory store.
 */
package kd.bos.db.tx;

public final class TX {
    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
