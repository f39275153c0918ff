// Stand-in for the host platform: ids for rows written by SQL, from the host's one sequence.
package kd.bos.servicehelper;

import kd.bos.host.Store;

public class DBServiceHelper {

    private DBServiceHelper() {
    }

    public static String genStringId() {
        return String.valueOf(Store.nextId());
    }

    public static String[] genStringIds(String table, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genStringId();
        }
        return ids;
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = kd.bos.host.Store.nextId();
        }
        return ids;
    }

    public static long genGlobalLongId() {
        return Store.nextId();
    }
}
