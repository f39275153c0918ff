// Stand-in for the host platform: a grid of rows; it can move the user's focus to a cell.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.host.Host;

public class AbstractGrid extends Container {

    private final List<CellClickListener> cellClickListeners = new ArrayList<>();

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public void focusCell(int row, String fieldKey) {
        Host.show("focus on " + getKey() + " row " + row + " " + fieldKey);
    }

    /** The user clicks a cell of the grid: its cell-click listeners hear it. */
    public void fireCellClick(String fieldKey, int row) {
        CellClickEvent event = new CellClickEvent(this, fieldKey, row);
        new ArrayList<>(cellClickListeners).forEach(listener -> listener.cellClick(event));
    }

    /** Styles cells of the grid; the user sees each style. */
    public void setCellStyle(List<kd.bos.entity.report.CellStyle> styles) {
        styles.forEach(style -> Host.show("cell style " + getKey() + " row " + style.getRow() + " " + style.getFieldKey()
                + " fore color " + style.getForeColor()));
    }

    /** Stand-in for the host platform: the paging state of a grid, kept in its form's page cache. */
    public static class GridState {

        private final AbstractGrid grid;

        public GridState(AbstractGrid grid) {
            this.grid = grid;
        }

        private String cacheKey() {
            return grid.getKey() + ".currentPageIndex";
        }

        /** The page shown, counting from 1 (a grid the form does not hold shows its first page). */
        public Integer getCurrentPageIndex() {
            String index = grid == null || grid.getView() == null ? null : grid.getView().getPageCache().get(cacheKey());
            return index == null ? 1 : Integer.valueOf(index);
        }

        public void setCurrentPageIndex(Integer index) {
            if (grid != null) {
                grid.getView().getPageCache().put(cacheKey(), String.valueOf(index));
            }
        }
    }
}
