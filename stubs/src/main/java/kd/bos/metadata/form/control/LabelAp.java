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

    private int fontSize;
    private String foreColor;

    /** Layout only: the size of the text. */
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    /** Layout only: the colour of the text. */
    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }
}
