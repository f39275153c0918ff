// Stand-in for the host platform: a label; its text shows with the form. A label is a button on the
// host: it is clicked like one.
package kd.bos.form.control;

public class Label extends Button {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
