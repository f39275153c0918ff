// Stand-in for the host platform: the user checked or unchecked a node of a tree control.
package kd.bos.form.control.events;

import java.util.List;

import kd.bos.form.control.TreeView;

public class TreeNodeCheckEvent extends TreeNodeEvent {

    private static final long serialVersionUID = 1L;
    private final Boolean checked;

    public TreeNodeCheckEvent(Object source, Object parentNodeId, Object nodeId, Boolean checked) {
        super(source, parentNodeId, nodeId);
        this.checked = checked;
    }

    /** The ids of the nodes opened in the tree when the node was checked. */
    public List<String> getExpandedNode() {
        return ((TreeView) getSource()).getTreeState().getExpandedNodeIds();
    }

    public Boolean getChecked() {
        return checked;
    }
}
