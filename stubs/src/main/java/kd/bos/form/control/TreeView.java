// Stand-in for the host platform: a tree control. It keeps the nodes added to it with their
// children (a node whose parent is in the tree goes under it), the checked, expanded and focused
// nodes, and tells its listeners of the user's clicks, checks and expansions; an expanded node
// without children asks the query listeners for them.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {

    private final List<TreeNode> roots = new ArrayList<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private String focusNodeId;
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();

    /** Adds the listener; one already added is kept once (the host registers a plug-in's listeners afresh for each request). */
    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    /** Adds a node (with its children) under its parent when the parent is in the tree, else as a root; a node with the same id is replaced. */
    public void addNode(TreeNode node) {
        TreeNode parent = find(node.getParentid());
        List<TreeNode> siblings = parent == null || parent == node ? roots : parent.getChildren();
        if (siblings == null) {
            parent.setChildren(new ArrayList<>());
            siblings = parent.getChildren();
        }
        siblings.removeIf(sibling -> sibling.getId() != null && sibling.getId().equals(node.getId()));
        siblings.add(node);
    }

    public void addNodes(List<TreeNode> nodes) {
        nodes.forEach(this::addNode);
    }

    /** Shows the nodes anew (text, state, children): each replaces the node with its id. */
    public void updateNodes(List<TreeNode> nodes) {
        nodes.stream().filter(node -> find(node.getId()) != null).forEach(this::addNode);
    }

    public void deleteAllNodes() {
        roots.clear();
        checked.clear();
        expanded.clear();
        focusNodeId = null;
    }

    public void removeNode(String nodeId) {
        TreeNode node = find(nodeId);
        if (node != null) {
            TreeNode parent = find(node.getParentid());
            (parent == null || parent.getChildren() == null ? roots : parent.getChildren()).remove(node);
            checked.remove(nodeId);
        }
    }

    /** The node with the id anywhere in the tree; null when none. */
    public TreeNode find(String nodeId) {
        for (TreeNode root : roots) {
            TreeNode found = root.getTreeNode(nodeId, Integer.MAX_VALUE);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void checkNodes(List<TreeNode> nodes) {
        nodes.forEach(node -> checked.add(node.getId()));
    }

    public void checkNode(TreeNode node) {
        checked.add(node.getId());
    }

    public void uncheckNodes(List<String> nodeIds) {
        nodeIds.forEach(checked::remove);
    }

    public void focusNode(TreeNode node) {
        focusNodeId = node.getId();
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    /** Opens the node and its ancestors, so the node and its children can be seen. */
    public void showNode(String nodeId) {
        for (TreeNode node = find(nodeId); node != null; node = find(node.getParentid())) {
            expanded.add(node.getId());
        }
    }

    /** Asks the query listeners for the children of the node, as the browser does when it opens one. */
    public void queryTreeNodeChildren(String parentNodeId, String nodeId) {
        TreeNodeEvent evt = new TreeNodeEvent(this, parentNodeId, nodeId);
        new ArrayList<>(queryListeners).forEach(l -> l.queryTreeNodeChildren(evt));
    }

    /**
     * A click on the node: it takes the focus and the click listeners hear it. Asked for by the form
     * after an operation, the browser's click comes back once the operation is answered.
     */
    public void treeNodeClick(String parentNodeId, String nodeId) {
        Runnable click = () -> {
            focusNodeId = nodeId;
            TreeNodeEvent evt = new TreeNodeEvent(this, parentNodeId, nodeId);
            new ArrayList<>(clickListeners).forEach(l -> l.treeNodeClick(evt));
        };
        if (getView() instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) getView()).whenAnswered(click);
        } else {
            click.run();
        }
    }

    // ---- the user's actions -------------------------------------------------------------

    /** The user clicks a node of the tree. */
    public void fireNodeClick(String nodeId) {
        treeNodeClick(parentIdOf(nodeId), nodeId);
    }

    /** The user checks or unchecks a node: the browser marks it, then the check listeners hear it. */
    public void fireNodeCheck(String nodeId, boolean check) {
        if (check) {
            checked.add(nodeId);
        } else {
            checked.remove(nodeId);
        }
        TreeNodeCheckEvent evt = new TreeNodeCheckEvent(this, parentIdOf(nodeId), nodeId, check);
        new ArrayList<>(checkListeners).forEach(l -> l.treeNodeCheck(evt));
    }

    /** The user opens a node: one whose children are not loaded yet asks the query listeners for them. */
    public void fireNodeExpand(String nodeId) {
        TreeNode node = find(nodeId);
        if (node == null || node.getChildren() == null || node.getChildren().isEmpty()) {
            queryTreeNodeChildren(parentIdOf(nodeId), nodeId);
        }
        expand(nodeId);
    }

    private String parentIdOf(String nodeId) {
        TreeNode node = find(nodeId);
        return node == null ? null : node.getParentid();
    }

    public TreeState getTreeState() {
        return new TreeState();
    }

    /** The tree as the user sees it: each node as id "text", checked ones marked, children in brackets. */
    public String describe() {
        StringBuilder text = new StringBuilder();
        roots.forEach(root -> print(root, text.append(text.length() == 0 ? "" : ", ")));
        return text + (focusNodeId == null ? "" : "; focus " + focusNodeId);
    }

    private void print(TreeNode node, StringBuilder text) {
        text.append(node.getId()).append(" \"").append(node.getText()).append('"');
        if (checked.contains(node.getId())) {
            text.append(" checked");
        }
        if (node.getChildren() != null) {
            text.append(expanded.contains(node.getId()) || node.isIsOpened() ? " [" : " +[");
            for (int i = 0; i < node.getChildren().size(); i++) {
                print(node.getChildren().get(i), text.append(i == 0 ? "" : ", "));
            }
            text.append(']');
        }
    }

    /** What the browser reports of the tree: its checked, focused and expanded nodes. */
    public class TreeState {

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked);
        }

        public String getFocusNodeId() {
            return focusNodeId;
        }

        /** The focused node as the browser reports it (id, parentid, text); null when none. */
        public Map<String, Object> getFocusNode() {
            TreeNode node = focusNodeId == null ? null : find(focusNodeId);
            if (node == null) {
                return null;
            }
            Map<String, Object> focus = new LinkedHashMap<>();
            focus.put("id", node.getId());
            focus.put("parentid", node.getParentid());
            focus.put("text", node.getText());
            return focus;
        }

        public List<String> getExpandedNodeIds() {
            return new ArrayList<>(expanded);
        }

        /** The node the user picked last (the focused one). */
        public String getSelectedNodeId() {
            return focusNodeId;
        }

        /** The checked nodes as the browser reports them (id, parentid, text, isParent). */
        public List<Map<String, Object>> getSelectedNodes() {
            List<Map<String, Object>> nodes = new ArrayList<>();
            for (String id : checked) {
                TreeNode node = find(id);
                if (node != null) {
                    Map<String, Object> map = new LinkedHashMap<>();
                    map.put("id", node.getId());
                    map.put("parentid", node.getParentid());
                    map.put("text", node.getText());
                    map.put("isParent", node.getChildren() != null && !node.getChildren().isEmpty());
                    nodes.add(map);
                }
            }
            return nodes;
        }
    }

    private boolean multi;

    /** Whether the tree shows check boxes (several nodes may be picked). */
    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isMulti() {
        return multi;
    }

    /** The user double-clicks a node: it takes the focus, then the click listeners hear the double click. */
    public void fireNodeDoubleClick(String nodeId) {
        focusNodeId = nodeId;
        TreeNodeEvent evt = new TreeNodeEvent(this, parentIdOf(nodeId), nodeId);
        new ArrayList<>(clickListeners).forEach(l -> l.treeNodeDoubleClick(evt));
    }

    /** Hides the root node in the browser; the tree is printed with its root either way. */
    public void setRootVisible(boolean visible) {
    }
}
