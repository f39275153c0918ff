// Stand-in for the host platform: the control of a base-data field, with its selection list.
package kd.bos.form.field;

import kd.bos.form.field.events.BasedataEditListener;
import kd.bos.form.field.events.AfterBindingDataEvent;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.entity.DynamicObject;
import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    private final List<BasedataEditListener> basedataEditListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    private final List<BeforeQuickAddNewListener> beforeQuickAddNewListeners = new ArrayList<>();

    /** Hears the field's quick "add new" before its form opens. */
    public void addBeforeQuickAddNewListener(BeforeQuickAddNewListener listener) {
        beforeQuickAddNewListeners.add(listener);
    }

    public void fireBeforeQuickAddNew(BeforeQuickAddNewEvent evt) {
        new ArrayList<>(beforeQuickAddNewListeners).forEach(l -> l.beforeQuickAddNew(evt));
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    public void fireBeforeF7Select(BeforeF7SelectEvent evt) {
        new ArrayList<>(beforeF7SelectListeners).forEach(l -> l.beforeF7Select(evt));
    }

    public void fireAfterF7Select(AfterF7SelectEvent evt) {
        new ArrayList<>(afterF7SelectListeners).forEach(l -> l.afterF7Select(evt));
    }

    public void addBasedataEditListener(BasedataEditListener listener) {
        basedataEditListeners.add(listener);
    }

    /** The property of the field the control shows. */
    public IDataEntityProperty getProperty() {
        return getView().getModel().getDataEntityType().findProperty(getKey());
    }

    /** The text the control shows for a referenced row: the listeners may set it, else the row's name. */
    public String fireAfterBindingData(DynamicObject row) {
        AfterBindingDataEvent evt = new AfterBindingDataEvent(this, row);
        new ArrayList<>(basedataEditListeners).forEach(l -> l.afterBindingData(evt));
        return evt.getDisplayProp();
    }

    private kd.bos.orm.query.QFilter qFilter;

    /** A filter the field's selection list always applies. */
    public void setQFilter(kd.bos.orm.query.QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public kd.bos.orm.query.QFilter getQFilter() {
        return qFilter;
    }
}
