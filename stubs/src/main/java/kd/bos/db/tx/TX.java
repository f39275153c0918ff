// Stand-in for the host platform: starts database transactions (see TXHandle).
package kd.bos.db.tx;

public class TX {

    private TX() {
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    /** Joins the running transaction or starts one; the stand-in's store writes at once either way. */
    public static TXHandle required() {
        return new TXHandle();
    }
}
