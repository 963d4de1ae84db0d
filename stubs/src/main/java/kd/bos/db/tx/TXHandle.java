/*
 * Stand-in for the host platform's transaction handle: a nested transaction on the in-memory
 * store that rolls the store back when it was marked for rollback.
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
