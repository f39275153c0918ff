// Stand-in for the host's HR base layer: the tree list of org teams. The tree (control "treeview")
// holds a virtual root "0" and the org teams of the focused classes nested by their parent; a node
// click filters the list by the node's teams (getListPermProKey() in the ids of the node and the
// teams below it), the root by the virtual id alone unless a plug-in widens it.
package kd.hr.hbp.formplugin.web.org.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.host.Store;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public abstract class OrgTeamTreeListTemplate extends HRDataBaseList implements TreeNodeClickListener {

    private static final String TREE = "treeview";
    private static final String ROOT = "0";

    private final OrgTreeModel treeModel;
    /** Node id to the org team rows of that node and below it. */
    private final Map<String, List<DynamicObject>> below = new LinkedHashMap<>();
    private String focusNodeId = ROOT;
    private QFilter nodeFilter;

    protected OrgTeamTreeListTemplate(OrgTreeModel treeModel) {
        this.treeModel = treeModel;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = getControl(TREE);
        if (tree != null) {
            tree.addTreeNodeClickListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        TreeView tree = getControl(TREE);
        if (tree == null) {
            return;
        }
        QFilter filter = new QFilter("otclassify", "in", getOTTreeFocus());
        if (!isShowDisable()) {
            filter.and("enable", "=", "1");
        }
        List<DynamicObject> teams = Store.query(treeModel.getMainEntity(), filter);
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        teams.forEach(team -> nodes.put(team.getString("id"), new TreeNode(null, team.getString("id"), team.getString("name"))));
        TreeNode root = new TreeNode(null, ROOT, "全部");
        for (DynamicObject team : teams) {
            TreeNode parent = nodes.getOrDefault(String.valueOf(team.getLong("parentorg.id")), root);
            TreeNode node = nodes.get(team.getString("id"));
            node.setParentid(parent.getId());
            parent.addChild(node);
        }
        below.clear();
        collect(root, teams);
        tree.deleteAllNodes();
        tree.addNode(root);
    }

    private List<DynamicObject> collect(TreeNode node, List<DynamicObject> teams) {
        List<DynamicObject> rows = new ArrayList<>();
        teams.stream().filter(team -> team.getString("id").equals(node.getId())).forEach(rows::add);
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> rows.addAll(collect(child, teams)));
        }
        below.put(node.getId(), rows);
        return rows;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        focusNodeId = String.valueOf(evt.getNodeId());
        QFilter filter = buildNodeClickFilter(new BuildTreeListFilterEvent(this, evt.getNodeId()));
        List<QFilter> filters = ((ListShowParameter) getView().getFormShowParameter()).getListFilterParameter().getQFilters();
        filters.remove(nodeFilter);
        if (filter != null) {
            filters.add(filter);
        }
        nodeFilter = filter;
        ((IListView) getView()).refresh();
    }

    /** The list filter of the clicked node: its org teams. */
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent evt) {
        return new QFilter(getListPermProKey(), "in", getAllOrgBoIdList());
    }

    /** The ids of the focused node: the virtual root's own id, or the team and the teams below it. */
    protected List<Long> getAllOrgBoIdList() {
        List<Long> ids = new ArrayList<>();
        if (ROOT.equals(focusNodeId)) {
            ids.add(0L);
        } else {
            below.getOrDefault(focusNodeId, Collections.emptyList()).forEach(team -> ids.add(team.getLong("id")));
        }
        return ids;
    }

    /** The org team rows the tree shows under the node (all of them under the root). */
    protected DynamicObjectCollection getTreeViewCollection(String entityName, String nodeId) {
        List<DynamicObject> rows = below.get(nodeId);
        if (rows == null) {
            return null;
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        result.addAll(rows);
        return result;
    }

    /** The entity the list shows. */
    protected String getEntityName() {
        return ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
    }

    protected boolean isShowDisable() {
        return false;
    }

    /** The org-team classes the tree shows. */
    public List<Long> getOTTreeFocus() {
        return new ArrayList<>();
    }

    /** The list field holding the org team. */
    protected String getListPermProKey() {
        return "orgteam";
    }
}
