// Stand-in for the host platform: the base of list plug-ins with a tree on the left (control
// "treeview") and a search box over it ("searchap"): it hears the tree's node clicks and the
// searched texts.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;

public class StandardTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener, SearchEnterListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        if (getView().getControl("treeview") instanceof TreeView) {
            ((TreeView) getView().getControl("treeview")).addTreeNodeClickListener(this);
        }
        if (getView().getControl("searchap") instanceof Search) {
            ((Search) getView().getControl("searchap")).addEnterListener(this);
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
    }

    private final kd.bos.list.TreeListModel treeListModel = new kd.bos.list.TreeListModel();
    private final kd.bos.entity.filter.ControlFilters controlFilters = new kd.bos.entity.filter.ControlFilters();

    /** The tree of the list with its model. */
    public kd.bos.list.ITreeListView getTreeListView() {
        return new kd.bos.list.ITreeListView() {
            @Override
            public kd.bos.entity.datamodel.ITreeModel getTreeModel() {
                return treeListModel;
            }

            @Override
            public TreeView getTreeView() {
                return getView().getControl("treeview");
            }

            @Override
            public void addTreeNodeClickListener(TreeNodeClickListener listener) {
                getTreeView().addTreeNodeClickListener(listener);
            }
        };
    }

    /** The filters of the list's controls (fast filters). */
    public kd.bos.entity.filter.ControlFilters getControlFilters() {
        return controlFilters;
    }

    /** Builds the tree's model when the list opens. */
    public void initializeTree(EventObject e) {
    }

    /** Sets up the tree's toolbar when the list opens. */
    public void initTreeToolbar(EventObject e) {
    }

    /** A form opened from the list closed. */
    public void billClosedCallBack(kd.bos.list.events.BillClosedCallBackEvent evt) {
    }

    public void buildTreeListFilter(kd.bos.list.events.BuildTreeListFilterEvent e) {
    }

    public void loadData(kd.bos.entity.datamodel.events.LoadDataEventArgs e) {
    }

    public void beforeClick(kd.bos.form.control.events.BeforeClickEvent evt) {
    }

    /**
     * When the list opens the plug-in builds the tree (a plug-in that sets a root gets it shown, and
     * the list takes its rows afresh after each node click, as the host's tree list does).
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initializeTree(e);
        initTreeToolbar(e);
        if (showRoot(getView(), treeListModel.getRoot())) {
            TreeView tree = getView().getControl("treeview");
            tree.addTreeNodeClickListener(new TreeNodeClickListener() {
                @Override
                public void treeNodeClick(kd.bos.form.control.events.TreeNodeEvent evt) {
                    if (getView() instanceof kd.bos.mvc.list.ListView) {
                        ((kd.bos.mvc.list.ListView) getView()).reloadDataProvider();
                    }
                }
            });
        }
    }

    /** Shows the root in the view's tree (also for AbstractTreeListPlugin); false when there is no root or no tree. */
    static boolean showRoot(kd.bos.form.IFormView view, kd.bos.entity.tree.TreeNode root) {
        if (root == null || !(view.getControl("treeview") instanceof TreeView)) {
            return false;
        }
        TreeView tree = view.getControl("treeview");
        tree.deleteAllNodes();
        tree.addNode(root);
        return true;
    }

    /**
     * A form opened from the list closed: the list's plug-in hears it as a bill close; a root it
     * sets then is shown, as the host's list refreshes its tree.
     */
    @Override
    public void closedCallBack(kd.bos.form.events.ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        kd.bos.entity.tree.TreeNode shown = treeListModel.getRoot();
        billClosedCallBack(new kd.bos.list.events.BillClosedCallBackEvent(this,
                new kd.bos.form.CloseCallBack(this, evt.getActionId()), evt.getReturnData()));
        if (treeListModel.getRoot() != shown) {
            showRoot(getView(), treeListModel.getRoot());
        }
    }
}
