// Stand-in for the host platform: a database transaction. The stand-in's store writes at once, so
// a transaction only records that it was marked for rollback and says so when it ends.
package kd.bos.db.tx;

import kd.bos.host.Host;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        if (rollback) {
            Host.show("transaction rolled back (the stand-in's store keeps what was written)");
        }
    }
}
