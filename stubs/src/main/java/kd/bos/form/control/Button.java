// Stand-in for the host platform: a button.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;

public class Button extends Control {

    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** The operation the button runs: the host's metadata names it; the stand-in's buttons run their key. */
    public String getOperationKey() {
        return getKey();
    }
}
