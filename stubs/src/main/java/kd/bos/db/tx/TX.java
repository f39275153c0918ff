// Stand-in for the host platform: starts database transactions (see TXHandle).
package kd.bos.db.tx;

public class TX {

    private TX() {
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle required() {
        return new TXHandle();
    }
}
