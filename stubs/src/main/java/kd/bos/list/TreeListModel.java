// Stand-in for the host platform: the model of a tree list's tree: its root and current node.
package kd.bos.list;

import kd.bos.entity.tree.TreeNode;

public class TreeListModel implements kd.bos.entity.datamodel.ITreeModel {

    private TreeNode root;
    private Object currentNodeId;

    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }
}
