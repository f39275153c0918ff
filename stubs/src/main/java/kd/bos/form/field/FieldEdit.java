// Stand-in for the host platform: the control of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class FieldEdit extends Control {

    public String getFieldKey() {
        return getKey();
    }

    public void setMustInput(boolean mustInput) {
        ((FormView) getView()).setMustInput(getKey(), mustInput);
    }
}
