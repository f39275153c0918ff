package kd.hr.hrcs.common.model;

import kd.bos.entity.tree.TreeNode;

/**
 * A node of the permission org tree, with its leaf flag and type (the org team's classify).
 */
public class PermTreeNode extends TreeNode {

    /**
     * False until setLeaf runs. It is separate from the isParent flag the four-argument
     * constructor passes to the superclass.
     */
    private boolean leaf;
    private String type;

    /**
     * Leaves the parent flag at the superclass default.
     */
    public PermTreeNode(String parentId, String id, String text) {
        super(parentId, id, text);
    }

    public PermTreeNode(String parentId, String id, String text, boolean isParent) {
        super(parentId, id, text, isParent);
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
