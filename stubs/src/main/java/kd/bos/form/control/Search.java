// Stand-in for the host platform: a search box; the text the user enters goes to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    /** The user enters a text: every enter listener hears it. */
    public void fireSearch(String text) {
        SearchEnterEvent evt = new SearchEnterEvent(this, text);
        new ArrayList<>(enterListeners).forEach(l -> l.search(evt));
    }
}
