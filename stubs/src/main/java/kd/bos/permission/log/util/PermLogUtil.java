// Stand-in for the host platform's permission module: numbers of permission log entries, from the
// store's id sequence.
package kd.bos.permission.log.util;

import kd.bos.host.Store;

public class PermLogUtil {

    private PermLogUtil() {
    }

    public static String getPermLogFnumber() {
        return "PL" + Store.nextId();
    }
}
