/*
 * Stand-in for the host platform's transaction starter.
 */
package kd.bos.db.tx;

public final class TX {
    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle();
    }
}
