// Stand-in for the host platform: the entry operation that moves the selected rows of an entry
// grid to the top, keeping their order, and numbers the rows' seq again.
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

public class SetEntryTop extends FormOperate {

    private final String entryKey;

    public SetEntryTop(String entryKey, IFormView view) {
        super("setentrytop", "setentrytop", view, null);
        this.entryKey = entryKey;
    }

    public void invokeOperation() {
        move(getView(), entryKey, true);
    }

    /** Moves the grid's selected rows to the top or the bottom; they stay selected. */
    static void move(IFormView view, String entryKey, boolean top) {
        EntryGrid grid = view.getControl(entryKey);
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        int[] selected = Arrays.stream(grid.getSelectRows()).filter(row -> row >= 0 && row < rows.size()).sorted().toArray();
        if (selected.length == 0) {
            return;
        }
        List<DynamicObject> moved = new ArrayList<>();
        Arrays.stream(selected).forEach(row -> moved.add(rows.get(row)));
        rows.removeAll(moved);
        rows.addAll(top ? 0 : rows.size(), moved);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        int first = top ? 0 : rows.size() - moved.size();
        grid.selectRows(java.util.stream.IntStream.range(first, first + moved.size()).toArray(), first);
        view.updateView(entryKey);
    }
}
