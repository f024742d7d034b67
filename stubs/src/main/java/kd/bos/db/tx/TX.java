// Stand-in for the platform's transaction entry: transactions are plain handles (the store saves at once).
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
