// Stand-in for the host's HR base layer: the base of HR form plug-ins.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDataBaseEdit extends AbstractFormPlugin {

    /** Sets a field of the form's model. */
    protected void setModelVal(String key, Object value) {
        getModel().setValue(key, value);
    }

    /** Empties a field of the form's model. */
    protected void setModelNullVal(String key) {
        getModel().setValue(key, null);
    }
}
