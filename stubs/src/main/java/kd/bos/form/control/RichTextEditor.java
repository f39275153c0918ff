// Stand-in for the host platform: a rich text editor; its text shows with the form like an HTML
// control's content.
package kd.bos.form.control;

public class RichTextEditor extends Html {

    public void setText(String text) {
        setConent(text);
    }

    public String getText() {
        return getConent();
    }
}
