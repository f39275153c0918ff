// Stand-in for the host platform: asked for the children of a tree node that is being expanded
// (the listener adds them to the tree).
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {

    default void queryTreeNodeChildren(TreeNodeEvent evt) {
    }
}
