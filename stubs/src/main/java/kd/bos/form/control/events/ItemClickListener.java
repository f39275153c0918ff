// Stand-in for the host platform: hears clicks on toolbar items.
package kd.bos.form.control.events;

public interface ItemClickListener {

    /** Before the item's click is carried out; cancelling the event stops it. */
    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
