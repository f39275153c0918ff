// Stand-in for the host platform: a field holding a String.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {

    private List<ValueMapItem> comboItems = new ArrayList<>();
    private Object defaultValue = "";

    public ComboProp() {
        setPropertyType(String.class);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public Object convert(Object value) {
        // A check box's value is stored as "1" or "0", and reads so in a combo.
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value == null || value instanceof String ? value : value.toString();
    }

    /** The name shown for a stored value ("" for a value with no item). */
    public String getItemByName(Object value) {
        for (ValueMapItem item : comboItems) {
            if (item.getValue().equals(String.valueOf(value))) {
                return item.getName() == null ? "" : item.getName().getLocaleValue();
            }
        }
        return "";
    }
}
