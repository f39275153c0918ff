// Stand-in for the host platform: hears a base-data control bind a referenced row to its text.
package kd.bos.form.field.events;

public interface BasedataEditListener {

    default void afterBindingData(AfterBindingDataEvent evt) {
    }
}
