// Stand-in for the host platform: the control of a combo field; the items it offers may be set at
// run time (the user sees them).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.host.Host;

public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
        Host.show("combo " + getKey() + " offers " + comboItems.stream()
                .map(item -> item.getValue() + "=" + (item.getCaption() == null ? "" : item.getCaption().getLocaleValue()))
                .collect(Collectors.toList()));
    }
}
