// Stand-in for the host platform: hears the pages of a tab control being selected.
package kd.bos.form.control.events;

public interface TabSelectListener {

    default void tabSelected(TabSelectEvent evt) {
    }
}
