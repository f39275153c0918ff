// Stand-in for the host platform: the control of a field.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class FieldEdit extends Control {

    /** The field's property in the form's model, or null when the model has none of that key. */
    public IDataEntityProperty getProperty() {
        return getView().getModel().getDataEntityType().findProperty(getKey());
    }

    public String getFieldKey() {
        return getKey();
    }

    public void setMustInput(boolean mustInput) {
        ((FormView) getView()).setMustInput(getKey(), mustInput);
    }
}
