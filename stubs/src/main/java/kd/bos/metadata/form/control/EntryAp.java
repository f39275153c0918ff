// Stand-in for the host platform: the layout of an entry grid built at run time: its columns
// (metadata "columns" for the browser) and its run-time grid holding the columns' controls.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp {

    private final List<ControlAp> items = new ArrayList<>();
    private boolean showSeq;

    public List<ControlAp> getItems() {
        return items;
    }

    public boolean isShowSeq() {
        return showSeq;
    }

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("showSeq", showSeq);
        control.put("columns", items.stream().map(ControlAp::createControl).collect(Collectors.toList()));
        return control;
    }

    @Override
    public Control buildRuntimeControl() {
        EntryGrid grid = new EntryGrid();
        grid.setKey(getKey());
        items.forEach(item -> grid.getItems().add(item.buildRuntimeControl()));
        return grid;
    }
}
