// Stand-in for the host platform: a tab control; the page the user selects goes to its listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {

    private final List<TabSelectListener> selectListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        selectListeners.add(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** The user selects a page: every select listener hears it. */
    public void fireTabSelected(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent evt = new TabSelectEvent(this, tabKey);
        new ArrayList<>(selectListeners).forEach(l -> l.tabSelected(evt));
    }

    /** The plug-in selects a page (no listener hears it). */
    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }
}
