// Stand-in for the host platform: the channel of actions sent to the user's browser (a download,
// a message box...). The form records each action as what the user is shown.
package kd.bos.form;

import java.util.List;
import java.util.Map;

public interface IClientViewProxy {

    void addAction(String action, Object param);

    /** Calls a method of a control in the browser (e.g. an entry grid's resetFilter). */
    default void invokeControlMethod(String key, String methodName, Object... args) {
        addAction("invokeControlMethod", Map.of("key", key, "methodname", methodName, "args", List.of(args)));
    }

    /** Drops a queued call of a control's method; each call is sent as it is made here, so none is queued. */
    default void removeInvokeControlMethod(String key, String methodName) {
    }

    /** The state the browser reports of an entry or list grid (a list shows its first page). */
    default kd.bos.form.control.AbstractGrid.GridState getEntryState(String key) {
        return new kd.bos.form.control.AbstractGrid.GridState(null);
    }
}
