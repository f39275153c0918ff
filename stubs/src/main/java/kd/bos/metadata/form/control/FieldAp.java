// Stand-in for the host platform: the design-time layout of a field on a form, holding the field.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {

    private Field field;

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    @Override
    public Control buildRuntimeControl() {
        FieldEdit edit = new FieldEdit();
        edit.setKey(getKey());
        return edit;
    }
}
