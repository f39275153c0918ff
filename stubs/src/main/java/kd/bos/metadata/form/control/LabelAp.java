// Stand-in for the host platform: the layout of a label (a text) built at run time.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {

    @Override
    public Control buildRuntimeControl() {
        Control control = new Control();
        control.setKey(getKey());
        return control;
    }
}
