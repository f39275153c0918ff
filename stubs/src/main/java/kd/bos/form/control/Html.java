// Stand-in for the host platform: a control showing HTML content; the content shows with the form.
package kd.bos.form.control;

public class Html extends Control {

    private String conent;

    public String getConent() {
        return conent;
    }

    public void setConent(String conent) {
        this.conent = conent;
    }
}
