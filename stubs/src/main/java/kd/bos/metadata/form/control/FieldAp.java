// Stand-in for the host platform: the design-time layout of a field on a form, holding the field.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;

public class FieldAp extends ControlAp {

    private Field field;
    private LocaleString height;
    private String fieldTextAlign;
    private String labelDirection;
    private Style style;
    private boolean fireUpdEvt;

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public void setFieldTextAlign(String fieldTextAlign) {
        this.fieldTextAlign = fieldTextAlign;
    }

    public void setLabelDirection(String labelDirection) {
        this.labelDirection = labelDirection;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    /** Whether a change of the field is sent to the server at once (propertyChanged). */
    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    /** The field's metadata: with its field type, label direction and whether changes are sent at once. */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        if (field != null) {
            control.put("field", field.getClass().getSimpleName());
        }
        if (labelDirection != null) {
            control.put("lblDirection", labelDirection);
        }
        if (fireUpdEvt) {
            control.put("fireUpdEvt", true);
        }
        return control;
    }

    @Override
    public Control buildRuntimeControl() {
        FieldEdit edit = new FieldEdit();
        edit.setKey(getKey());
        return edit;
    }

    private kd.bos.dataentity.entity.LocaleString width;

    public void setWidth(kd.bos.dataentity.entity.LocaleString width) {
        this.width = width;
    }

    private int fontSize;
    private int fieldStyle;

    /** Layout only: the size of the caption. */
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    /** Layout only: the field's border style. */
    public void setFieldStyle(int fieldStyle) {
        this.fieldStyle = fieldStyle;
    }
}
