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
}
