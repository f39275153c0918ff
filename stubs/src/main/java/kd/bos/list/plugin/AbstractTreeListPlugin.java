// Stand-in for the host platform: the base of list plug-ins with a tree (control "treeview") beside
// the list. The plug-in builds the tree's model in initializeTree when the list opens; the tree
// control shows the model's root. A click on a node makes it the model's current node and the list
// takes its rows afresh.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.TreeListModel;
import kd.bos.mvc.list.ListView;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {

    private final TreeListModel treeModel = new TreeListModel();

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    /** Builds the tree's model when the list opens. */
    public void initializeTree(EventObject e) {
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        if (getView().getControl("treeview") instanceof TreeView) {
            ((TreeView) getView().getControl("treeview")).addTreeNodeClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initializeTree(e);
        StandardTreeListPlugin.showRoot(getView(), treeModel.getRoot());
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        treeModel.setCurrentNodeId(e.getNodeId());
        if (getView() instanceof ListView) {
            ((ListView) getView()).reloadDataProvider();
        }
    }
}
