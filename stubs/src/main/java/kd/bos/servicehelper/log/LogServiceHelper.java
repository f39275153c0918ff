// Stand-in for the host platform: the operation log of a form; an entry is shown.
package kd.bos.servicehelper.log;

import kd.bos.form.IFormView;
import kd.bos.host.Host;

public class LogServiceHelper {

    private LogServiceHelper() {
    }

    public static void addLog(IFormView view, String opName, String opDescription) {
        Host.show("operation log " + view.getEntityId() + ": " + opName + " - " + opDescription);
    }
}
