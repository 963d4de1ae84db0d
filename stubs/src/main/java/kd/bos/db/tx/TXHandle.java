/*
 * Stand-in for the host platform's transaction handle: a marked rollback puts the store back as it
 * was when the transaction began, on close.
 */
package kd.bos.db.tx;

import host.Store;

public class TXHandle implements AutoCloseable {
    private final Object snapshot = Store.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.restore(snapshot);
        }
    }
}
