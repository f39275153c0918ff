// Stand-in for the host platform: a group of columns of an entry grid under one caption.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldGroupAp extends ControlAp {

    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("items", items.stream().map(ControlAp::createControl).collect(Collectors.toList()));
        return control;
    }

    @Override
    public Control buildRuntimeControl() {
        Container container = new Container();
        container.setKey(getKey());
        items.forEach(item -> container.getItems().add(item.buildRuntimeControl()));
        return container;
    }
}
