// Stand-in for the host platform: hears a base-data field's quick "add new" before its form opens.
package kd.bos.form.field.events;

public interface BeforeQuickAddNewListener {

    void beforeQuickAddNew(BeforeQuickAddNewEvent evt);
}
