// Stand-in for the host platform: a node of a tree control, with its children.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements Serializable {

    private static final long serialVersionUID = 1L;
    private String id;
    private String parentid;
    private String text;
    private List<TreeNode> children;
    private String icon;
    private boolean disabled;
    private boolean isOpened;
    private Object data;
    private String longNumber;
    private boolean checkable;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    /** A parent node starts with an empty list of children, so it shows as one that opens. */
    public TreeNode(String parentid, String id, String text, boolean isParent) {
        this(parentid, id, text);
        if (isParent) {
            children = new ArrayList<>();
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /** Adds the nodes to the children; an empty list makes a node that opens, its children to be queried. */
    public void addChildren(List<TreeNode> nodes) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.addAll(nodes);
    }

    /** This node or a node under it with the id, looked for down to the given depth; null when none. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        if (children == null || depth <= 0) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(nodeId, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Adds to the list this node and the nodes under it whose text contains the text, until the list holds max nodes; returns the list. */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> list, String text, int max) {
        if (list.size() < max && this.text != null && this.text.contains(text)) {
            list.add(this);
        }
        if (children != null) {
            children.forEach(child -> child.getTreeNodeListByText(list, text, max));
        }
        return list;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public boolean isCheckable() {
        return checkable;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    /** This node or a node anywhere under it with the id; null when none. */
    public TreeNode getTreeNode(String nodeId) {
        return getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    private boolean expend;

    public boolean isExpend() {
        return expend;
    }

    public void setExpend(boolean expend) {
        this.expend = expend;
    }

    /** A node carrying data of its own. */
    public TreeNode(String parentid, String id, String text, Object data) {
        this(parentid, id, text);
        setData(data);
    }
}
