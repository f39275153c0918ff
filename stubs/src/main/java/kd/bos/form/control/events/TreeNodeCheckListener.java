// Stand-in for the host platform: hears nodes of a tree control being checked or unchecked.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {

    default void treeNodeCheck(TreeNodeCheckEvent evt) {
    }
}
