// Stand-in for the platform's transaction handle: a rollback mark undoes the store's writes when the transaction that owns it ends.
package kd.bos.db.tx;

import standin.DataStore;

public class TXHandle implements AutoCloseable {
    private final DataStore.Journal journal;
    private final boolean owner;

    TXHandle(DataStore.Journal journal, boolean owner) {
        this.journal = journal;
        this.owner = owner;
    }

    public void markRollback() {
        journal.markRollback();
    }

    @Override
    public void close() {
        if (owner) {
            DataStore.endTransaction(journal);
        }
    }
}
