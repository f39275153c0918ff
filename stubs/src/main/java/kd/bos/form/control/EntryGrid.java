// Stand-in for the host platform: the grid that shows an entry's rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public void fireHyperLinkClick(String fieldName, int rowIndex) {
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, rowIndex);
        new ArrayList<>(hyperLinkListeners).forEach(l -> l.hyperLinkClick(evt));
    }
}
