// Stand-in for the host platform: a toolbar; a click on one of its items goes to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {

    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    /** A listener added twice hears each click once. */
    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    public void fireBeforeItemClick(BeforeItemClickEvent evt) {
        new ArrayList<>(itemClickListeners).forEach(l -> l.beforeItemClick(evt));
    }

    public void fireItemClick(ItemClickEvent evt) {
        new ArrayList<>(itemClickListeners).forEach(l -> l.itemClick(evt));
    }

    public boolean hasItemClickListener(ItemClickListener listener) {
        return itemClickListeners.contains(listener);
    }
}
