// Stand-in for the host platform: the import log. A run's log gets an id; its result is shown to
// the user of the run (kd.bos.host.Host).
package kd.bos.data;

import kd.bos.host.Host;
import kd.bos.host.Store;

public class ImportLogHelper {

    private ImportLogHelper() {
    }

    /** Starts the log of an import run (key: kind and page, see ImportDataTask.getCacheKey). */
    public static Object create(String key, String kind) {
        long id = Store.nextId();
        Host.show("import log " + id + " started: " + kind + " " + key);
        return id;
    }

    public static void logAll(Object logId, String result, int total, int failed) {
        Host.show("import log " + logId + " ended: total " + total + ", failed " + failed);
    }
}
