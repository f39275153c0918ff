// Stand-in for the host platform: the paddings of a control's design-time style.
package kd.bos.metadata.form;

public class Padding {

    private String top;
    private String left;

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }
}
