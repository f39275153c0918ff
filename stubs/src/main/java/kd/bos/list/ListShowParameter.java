// Stand-in for the host platform: what a list (or an F7 selection list) is opened with.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect;
    private boolean showTitle = true;
    private boolean hasRight;
    private boolean showUsed;
    private boolean f7ClickByFilter;
    private Object[] selectedRows;

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    /** Whether the list is shown with the right to it already checked. */
    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /** Whether the list shows only rows in use (enabled). */
    public boolean isShowUsed() {
        return showUsed;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public boolean isF7ClickByFilter() {
        return f7ClickByFilter;
    }

    public void setF7ClickByFilter(boolean f7ClickByFilter) {
        this.f7ClickByFilter = f7ClickByFilter;
    }

    /** The ids of the rows selected when the list opens. */
    public Object[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    private kd.bos.entity.datamodel.ListSelectedRowCollection listSelectedRowCollection;

    /** The rows the list opens with selected. */
    public void setListSelectedRowCollection(kd.bos.entity.datamodel.ListSelectedRowCollection rows) {
        this.listSelectedRowCollection = rows;
    }

    public kd.bos.entity.datamodel.ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    private ListFilterParameter treeFilterParameter = new ListFilterParameter();

    /** The filters of the list's tree (a tree list's left tree). */
    public ListFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }
}
