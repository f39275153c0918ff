// Stand-in for the host platform: a base-data field's quick "add new" is about to open the form
// of a new base-data row; its show parameter may be changed.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class BeforeQuickAddNewEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final transient FormShowParameter showParameter;

    public BeforeQuickAddNewEvent(Object source, FormShowParameter showParameter) {
        super(source);
        this.showParameter = showParameter;
    }

    public FormShowParameter getShowParameter() {
        return showParameter;
    }
}
