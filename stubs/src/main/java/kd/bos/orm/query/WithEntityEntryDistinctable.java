// Stand-in for the host platform: the ORM option that gives each main row once when a query goes
// through entries (the store's rows are distinct already).
package kd.bos.orm.query;

public final class WithEntityEntryDistinctable {

    private static final WithEntityEntryDistinctable INSTANCE = new WithEntityEntryDistinctable();

    private WithEntityEntryDistinctable() {
    }

    public static WithEntityEntryDistinctable get() {
        return INSTANCE;
    }
}
