// Stand-in for the host platform: the design-time metadata of a checkbox field built at run time.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field {

    private int showStyle;
    private boolean defValue;

    public int getShowStyle() {
        return showStyle;
    }

    public void setShowStyle(int showStyle) {
        this.showStyle = showStyle;
    }

    public boolean isDefValue() {
        return defValue;
    }

    public void setDefValue(boolean defValue) {
        this.defValue = defValue;
    }
}
