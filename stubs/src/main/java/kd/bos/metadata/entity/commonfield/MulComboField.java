// Stand-in for the host platform: the design-time metadata of a multi-select combo field.
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

public class MulComboField extends Field {

    private List<ComboItem> items = new ArrayList<>();

    public List<ComboItem> getItems() {
        return items;
    }

    public void setItems(List<ComboItem> items) {
        this.items = items;
    }
}
