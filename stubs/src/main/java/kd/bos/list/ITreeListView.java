// Stand-in for the host platform: the tree of a tree list (control "treeview") with its model.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;

public interface ITreeListView {

    ITreeModel getTreeModel();

    TreeView getTreeView();

    void addTreeNodeClickListener(TreeNodeClickListener listener);
}
