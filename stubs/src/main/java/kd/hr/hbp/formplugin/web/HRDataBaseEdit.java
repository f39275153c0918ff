// Stand-in for the host's HR base layer: the base of HR form plug-ins.
package kd.hr.hbp.formplugin.web;

import java.util.EventObject;

import kd.bos.form.control.Toolbar;
import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDataBaseEdit extends AbstractFormPlugin {

    /** The plug-in hears the items of the form's main toolbar (tbmain), when the form has one. */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        if (getControl("tbmain") instanceof Toolbar) {
            addItemClickListeners("tbmain");
        }
    }

    /** Sets a field of the form's model. */
    protected void setModelVal(String key, Object value) {
        getModel().setValue(key, value);
    }

    /** A field of the form's model as text (null when empty). */
    protected String getModelValStr(String key) {
        Object value = getModel().getValue(key);
        return value == null ? null : value.toString();
    }

    /** Empties a field of the form's model. */
    protected void setModelNullVal(String key) {
        getModel().setValue(key, null);
    }

    /** Makes the field of the control required. */
    protected void setMustInput(kd.bos.form.field.FieldEdit edit) {
        edit.setMustInput(true);
    }

    /** Makes the field of the control optional. */
    protected void setNotMustInput(kd.bos.form.field.FieldEdit edit) {
        edit.setMustInput(false);
    }

    /** Hides the controls. */
    protected void hide(String... keys) {
        getView().setVisible(Boolean.FALSE, keys);
    }

    /** Shows the controls. */
    protected void show(String... keys) {
        getView().setVisible(Boolean.TRUE, keys);
    }
}
