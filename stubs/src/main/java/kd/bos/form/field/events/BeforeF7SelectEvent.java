// Stand-in for the host platform: a base-data field's selection list is about to open; its
// show parameter carries the list's filters.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final int row;
    private final transient FormShowParameter formShowParameter;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, int row, FormShowParameter formShowParameter) {
        super(source);
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    /** The field whose selection list opens. */
    public IDataEntityProperty getProperty() {
        Control field = (Control) getSource();
        return field.getView().getModel().getDataEntityType().findProperty(field.getKey());
    }

    public int getRow() {
        return row;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /** Filters added to the selection list's filters. */
    public void setCustomQFilters(List<QFilter> filters) {
        ((ListShowParameter) formShowParameter).getListFilterParameter().getQFilters().addAll(filters);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** A filter added to the selection list's filters. */
    public void addCustomQFilter(QFilter filter) {
        ((ListShowParameter) formShowParameter).getListFilterParameter().getQFilters().add(filter);
    }
}
