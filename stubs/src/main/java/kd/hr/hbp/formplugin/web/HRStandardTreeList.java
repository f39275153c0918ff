// Stand-in for the host's HR base layer: a list with a tree on its left ("treeview", searched by
// "searchap"). On opening, the tree shows the root row the subclass gives with its first level;
// an opened node asks the subclass for its children (rows with id, name, parent, isleaf); a click
// on a node other than the root limits the list to the subclass's node filter; the toolbar item
// "tblnew" shows a new bill of the entity after beforeShowBill.
package kd.hr.hbp.formplugin.web;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class HRStandardTreeList extends AbstractListPlugin implements TreeNodeQueryListener, TreeNodeClickListener, SearchEnterListener {

    private final String entityName;
    private String rootId;
    private String nodeId;
    private boolean newPending;

    public HRStandardTreeList(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = getView().getControl("treeview");
        tree.addTreeNodeQueryListener(this);
        tree.addTreeNodeClickListener(this);
        Search search = getView().getControl("searchap");
        if (search != null) {
            search.addEnterListener(this);
        }
        Toolbar toolbar = getView().getControl("toolbarap");
        if (toolbar != null) {
            toolbar.addItemClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject root = getRootDynamicObject();
        if (root == null) {
            return;
        }
        rootId = root.getString("id");
        TreeNode rootNode = new TreeNode("", rootId, root.getString("name"), true);
        TreeView tree = getView().getControl("treeview");
        tree.addNode(rootNode);
        addChildren(tree, rootId);
        tree.focusNode(rootNode);
        tree.expand(rootId);
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        addChildren(getView().getControl("treeview"), String.valueOf(e.getNodeId()));
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        nodeId = String.valueOf(e.getNodeId());
        ((kd.bos.list.IListView) getView()).refresh();
    }

    @Override
    public void search(SearchEnterEvent e) {
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        if (nodeId != null && !nodeId.equals(rootId)) {
            QFilter filter = getNodeFilter(nodeId);
            if (filter != null) {
                e.getQFilters().add(filter);
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        super.beforeItemClick(e);
        newPending = "tblnew".equals(e.getItemKey());
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        if ("tblnew".equals(e.getItemKey()) && newPending) {
            newPending = false;
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(entityName);
            parameter.setStatus(OperationStatus.ADDNEW);
            beforeShowBill(new BeforeShowBillFormEvent(this, parameter));
            getView().showForm(parameter);
        }
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    protected DynamicObject getRootDynamicObject() {
        return null;
    }

    protected DynamicObjectCollection getTreeViewCollection(String entityName, String parentId) {
        return new DynamicObjectCollection();
    }

    protected QFilter getNodeFilter(String nodeId) {
        return null;
    }

    private void addChildren(TreeView tree, String parentId) {
        for (DynamicObject row : getTreeViewCollection(entityName, parentId)) {
            tree.addNode(new TreeNode(parentId, row.getString("id"), row.getString("name"), !row.getBoolean("isleaf")));
        }
    }
}
