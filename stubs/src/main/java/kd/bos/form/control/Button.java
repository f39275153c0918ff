// Stand-in for the host platform: a button.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;

public class Button extends Control {

    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();
    private String operationKey;

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** The operation the button runs, as the form's metadata names it; else its key. */
    public String getOperationKey() {
        return operationKey != null ? operationKey : getKey();
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }
}
