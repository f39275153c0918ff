// Stand-in for the host's HR controls: a hint (tip) control showing rich text; the text shows with
// the form like an HTML control's.
package kd.bos.ext.hr.metadata.form.control;

import kd.bos.form.control.Html;

public class Hint extends Html {

    /** Shows the text of a prompt (its id). */
    public void setContent(Object promptId, String content) {
        setConent(content);
    }

    public void setHintContent(String content) {
        setConent(content);
    }
}
