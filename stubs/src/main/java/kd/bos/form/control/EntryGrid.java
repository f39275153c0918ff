// Stand-in for the host platform: the grid that shows an entry's rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {

    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final Map<String, Map<String, Object>> columnProperties = new TreeMap<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public void fireHyperLinkClick(String fieldName, int rowIndex) {
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, rowIndex);
        new ArrayList<>(hyperLinkListeners).forEach(l -> l.hyperLinkClick(evt));
    }

    /** Sets a property of a column as the browser shows it (e.g. "isFixed"). */
    public void setColumnProperty(String fieldKey, String property, Object value) {
        columnProperties.computeIfAbsent(fieldKey, k -> new TreeMap<>()).put(property, value);
    }

    public Map<String, Map<String, Object>> getColumnProperties() {
        return columnProperties;
    }
}
