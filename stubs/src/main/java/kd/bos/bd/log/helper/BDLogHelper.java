// Stand-in for the host platform: writes base-data log entries; here each entry is shown.
package kd.bos.bd.log.helper;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.host.Host;
import kd.bos.host.Values;

public class BDLogHelper {

    private BDLogHelper() {
    }

    public static void addBDLog(BDLogInfo info) {
        info.getEntries().forEach(entry -> Host.show("base-data log " + info.getType() + ": " + Values.format(entry)));
    }
}
