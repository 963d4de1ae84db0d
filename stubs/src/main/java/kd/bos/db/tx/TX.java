/*
 * Stand-in for the host platform's transactions on the in-memory store.
 */
package kd.bos.db.tx;

public final class TX {
    private TX() {
    }

    /** Joins the operation's transaction; a marked rollback puts the store back as it was here. */
    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
