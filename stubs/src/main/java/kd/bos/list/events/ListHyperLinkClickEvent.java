// Stand-in for the host platform: a click on a hyperlink of a list, by the field's key.
package kd.bos.list.events;

import kd.bos.form.events.HyperLinkClickEvent;

public class ListHyperLinkClickEvent extends HyperLinkClickEvent {

    private static final long serialVersionUID = 1L;

    public ListHyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source, fieldName, rowIndex);
    }

    public String getKey() {
        return getFieldName();
    }
}
