// Stand-in for the platform's transaction entry: required joins the thread's open transaction, requiresNew opens its own.
package kd.bos.db.tx;

import standin.DataStore;

public class TX {
    public static TXHandle required() {
        DataStore.Journal open = DataStore.currentTransaction();
        return open == null ? new TXHandle(DataStore.beginTransaction(), true) : new TXHandle(open, false);
    }

    public static TXHandle requiresNew() {
        return new TXHandle(DataStore.beginTransaction(), true);
    }
}
