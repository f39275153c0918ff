// Stand-in for the host platform: a filter grid's base-data condition field opens its selection
// list.
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeFilterF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String fieldName;

    public BeforeFilterF7SelectEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
