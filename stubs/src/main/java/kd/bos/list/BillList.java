// Stand-in for the host platform: the grid of a list ("billlistap"): the form whose rows it shows,
// the rows selected, the list's filters, refreshing and clearing the selection.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {

    private String billFormId;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    private IListView list() {
        return (IListView) getView();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public ListFilterParameter getFilterParameter() {
        return ((ListShowParameter) list().getFormShowParameter()).getListFilterParameter();
    }

    public void refresh() {
        list().refresh();
    }

    public void clearSelection() {
        list().clearSelection();
    }

    /** The row the user is on: the last selected one; null without a selection. */
    public kd.bos.entity.datamodel.ListSelectedRow getCurrentSelectedRowInfo() {
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = getSelectedRows();
        return rows == null || rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    private int pageIndex;
    private int[] selectedRowIndexes = new int[0];

    /** The list's model: the provider its rows come from. */
    public kd.bos.entity.datamodel.IListModel getListModel() {
        return () -> ((kd.bos.mvc.list.ListView) getView()).getProvider();
    }

    /** The page the list shows (0 the first). */
    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /** Marks the rows of the shown page (by index) as selected. */
    public void selectRows(int... rows) {
        selectedRowIndexes = rows.clone();
    }

    public int[] getSelectedRowIndexes() {
        return selectedRowIndexes.clone();
    }
}
