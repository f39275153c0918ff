/*
 * Shows permission-file groups as a tree in a popup and moves the permission files passed in by
 * the opener into the chosen group. After data binding, initTree builds a root node "0" with the
 * top-level groups under it. Deeper levels are loaded on expand through queryTreeNodeChildren, and
 * both paths read child groups with queryUserGroup. Clicking btnsave with a real group focused
 * calls save, which rewrites the memberships in hrcs_permfilegrpmember. It then refilters and
 * refreshes the parent view's tree-driven list, clears the operation rule cache and closes the
 * popup.
 */
package kd.hr.hrcs.formplugin.web.perm.permfile;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;

/**
 * hrmp
 * 权限档案树插件
 */
public class PermfileGrpTreePlugin extends AbstractListPlugin implements TreeNodeQueryListener {

    /**
     * Reference field on the membership entity; it is used both to set the file on new rows and to
     * filter rows for deletion and listing.
     */
    private static final String PERMFILE = "permfile";
    // 权限档案组实体的唯一标识
    private static final String PERMFILEGROUP_ENTITY = "hrcs_permfilegrp";
    // 权限档案和分组的关联实体标识
    private static final String PERMFILEGROUP_RELATION = "hrcs_permfilegrpmember";
    // 树的唯一标识
    private static final String PERMFILEGROUP_TREE = "usergrouptree";
    /**
     * Root id of the parent view's tree, which differs from this popup's root "0"; updateTreeView
     * compares against it to decide whether to filter the list.
     */
    private static final String ROOTNODE_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    @Override
    public void initialize(){
        // 注册异步动态加载树节点的点击事件
        TreeView tree = this.getControl(PERMFILEGROUP_TREE);
        // Without this listener, expanding a node would not call queryTreeNodeChildren and deeper
        // groups would never appear.
        tree.addTreeNodeQueryListener(this);
        // Routes btnsave clicks to click(); no other control is registered here.
        this.addClickListeners("btnsave");
    }

    /**
     * 页面加载事件
     */
    @Override
    public void afterBindData(EventObject e) {
        this.initTree();
    }

    /**
     * 点击事件
     * @param evt 事件对象
     */
    @Override
    public void click(EventObject evt){
        Control control = (Control) evt.getSource();
        TreeView treeView = this.getControl(PERMFILEGROUP_TREE);
        // The focused node is null or empty when nothing is selected, and its "id" is the group id
        // as a string.
        Map<String, Object> map = treeView.getTreeState().getFocusNode();
        if(map == null || map.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("请选择分组", "PermfileGrpTreePlugin_0", "hrmp-hrcs-formplugin", new Object[0]));
            return;
        } else if("0".equals((String)(map.get("id")))){
            this.getView().showTipNotification(ResManager.loadKDString("不能选择根节点", "PermfileGrpTreePlugin_1", "hrmp-hrcs-formplugin", new Object[0]));
            return;
        }
        // Only btnsave is handled; any other key does nothing after the checks above.
        switch (control.getKey().toLowerCase(Locale.ROOT)) {
            case "btnsave":
                this.save((String) map.get("id"));
                break;
        }
    }

    /**
     * 异步节点查询方法
     */
    @ExcludeFromJacocoGeneratedReport
    public void queryTreeNodeChildren(TreeNodeEvent event){
        String parentId = event.getNodeId().toString();
        // The root's children are already added by initTree, so an expand request for "0" is
        // ignored.
        if(!"0".equals(parentId)){
            List<Map<String, String>> childNodes = this.queryUserGroup(parentId);
            List<TreeNode>  nodes = Lists.newArrayListWithExpectedSize(16);
            for (Map<String, String> map : childNodes) {
                TreeNode groupNode = new TreeNode();
                String id = map.get("id");
                String name = map.get("name");
                groupNode.setParentid(parentId);
                groupNode.setId(id);
                groupNode.setText(name);
                // 判断此节点是否存在子节点
                List<Map<String, String>> newChildNodes = this.queryUserGroup(id);
                if (null != newChildNodes && newChildNodes.size()  > 0) {
                    // 判断有子节点
                    groupNode.addChildren(new ArrayList<TreeNode>(16));
                }
                nodes.add(groupNode);
            }
            TreeView tv = (TreeView) event.getSource();
            tv.addNodes(nodes);
        }
    }

    /**
     * 树初始化方法
     */
    private void initTree(){
        // Groups whose parent is 0 are the top level shown under the "all" root.
        List<Map<String, String>> initData = this.queryUserGroup("0");
        TreeView tree = this.getView().getControl(PERMFILEGROUP_TREE);
        TreeNode root = new TreeNode();
        root.setParentid("");
        root.setText(ResManager.loadKDString("全部", "PermfileGrpTreePlugin_2", "hrmp-hrcs-formplugin", new Object[0]));
        root.setId("0");
        // Opened so the first level is visible without a click.
        root.setIsOpened(true);
        for (Map<String, String> map : initData) {
            TreeNode groupNode = new TreeNode();
            groupNode.setParentid("0");
            groupNode.setId(map.get("id"));
            groupNode.setText(map.get("name"));
            // 判断此节点是否存在子节点
            List<Map<String, String>> newChildNodes = this.queryUserGroup(map.get("id"));
            if(null != newChildNodes && newChildNodes.size() > 0){
                // 判断有子节点
                groupNode.addChildren(new ArrayList<TreeNode>(16));
            }
            root.addChild(groupNode);
        }
        tree.addNode(root);
        // Focusing the root means click() rejects saving until the user picks a real group.
        tree.focusNode(root);
    }

    /**
     * 根据传入的节点id查询其子节点
     * @return List<Map<String, String>>
     */
    private List<Map<String, String>> queryUserGroup(String parentId){
        // The parent id is parsed as a Long, so it must be numeric, such as "0" or a stored group
        // id.
        QFilter parentFilter = new QFilter("parent", "=", Long.valueOf(parentId));
        HRBaseServiceHelper helper = new HRBaseServiceHelper(PERMFILEGROUP_ENTITY);
        // Reads plain rows; isleaf is copied into the map, but the callers decide expandability by
        // querying children instead.
        DynamicObjectCollection coll = helper.queryOriginalCollection("id,name,isleaf", new QFilter[]{parentFilter});
        List<Map<String, String>> list = Lists.newArrayListWithExpectedSize(16);
        for (final DynamicObject group: coll) {
            Map<String, String> map = Maps.newHashMapWithExpectedSize(16);
            map.put("id", group.getString("id"));
            map.put("name", group.getString("name"));
            map.put("isleaf", group.getString("isleaf"));
            list.add(map);
        }
        return list;
    }
    /**
     * 保存方法
     * @param nodeId 用于标识权限档案组id
     */
    private void save(String nodeId) {
        // The opener must pass "permfiles" as comma-separated ids, for example "101,102", which
        // yields two membership rows for the chosen group.
        String[] permfileArray = ((String) this.getView().getFormShowParameter().getCustomParam("permfiles")).split(",");
        List<DynamicObject> relations = Lists.newArrayListWithExpectedSize(permfileArray.length);
        QFilter qFilter = null;
        List<Long> lstPermfileId = Lists.newArrayListWithExpectedSize(16);
        // 保存分组信息
        for (String userId : permfileArray) {
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(PERMFILEGROUP_RELATION);
            relation.set(PERMFILE, userId);
            relation.set("permfilegrp", nodeId);
            relations.add(relation);
            // Ids are parsed here; a non-numeric id throws before anything is deleted or saved.
            lstPermfileId.add(Long.valueOf(userId));
        }
        // 删除原权限档案和组之间的关系，防止一个权限档案属于多个分组
        qFilter = new QFilter(PERMFILE, "in", lstPermfileId);
        // Deleting before saving leaves each file in exactly one group: a file moved from group A
        // to group B ends with only its B row.
        DeleteServiceHelper.delete(PERMFILEGROUP_RELATION, new QFilter[]{qFilter});

        SaveServiceHelper.save(relations.toArray(new DynamicObject[]{}));
        // 对父界面对树和列表更新
        TreeView tree = this.getView().getParentView().getControl("treeview");
        BillList billList = this.getView().getParentView().getControl("billlistap");
        if(tree != null && billList != null){
            this.updateTreeView(tree, billList);
        }
        RoleServiceHelper.removeOperationRuleCache();
        // 对视图进行刷新
        this.getView().getParentView().updateView();
        this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("操作成功", "PermfileGrpTreePlugin_3", "hrmp-hrcs-formplugin", new Object[0]));
        // Pushes the parent view's pending updates to the client before this popup closes.
        this.getView().sendFormAction(this.getView().getParentView());
        this.getView().close();
    }

    /**
     * 移动分组后更新视图
     */
    @ExcludeFromJacocoGeneratedReport
    private void updateTreeView(TreeView tree, BillList billList){
        // If the parent tree has no focus, a root node with ROOTNODE_ID is focused so the lookup
        // below always finds a node.
        if(tree.getTreeState().getFocusNode() == null){
            tree.focusNode(new TreeNode("", ROOTNODE_ID, ResManager.loadKDString("全部", "PermfileGrpTreePlugin_2", "hrmp-hrcs-formplugin", new Object[0]), true));
        }
        Map<String, Object> map = tree.getTreeState().getFocusNode();
        String nodeID = (String) map.get("id");
        // The root lists every file, so a filter is added only for a real group.
        if (!ROOTNODE_ID.equals(nodeID)){
            long groupId = Long.parseLong(nodeID);
            QFilter[] qfArray = new QFilter[1];
            qfArray[0] = new QFilter("permfilegrp", "=", groupId);
            DynamicObject[] col = BusinessDataServiceHelper.load(PERMFILEGROUP_RELATION, "id, permfilegrp, permfile", qfArray);
            List<Object> permfileIDs = new ArrayList<Object>(16);
            for(int index = 0; index < col.length; index++) {
                // 获取关联关系中的人员标识
                DynamicObject permfile = (DynamicObject) col[index].get(PERMFILE);
                // Membership rows with an empty file reference are skipped.
                if(null != permfile){
                    // 将人员id添加到临时列表，用于过滤列表数据
                    permfileIDs.add(permfile.getPkValue());
                }
            }
            // 下面根据树的选中节点对列表数据进行过滤展现
            QFilter qf = new QFilter("id", "in", permfileIDs);
            // Appends an id filter to the list, so a group holding files 101 and 102 shows only
            // those two rows.
            billList.getFilterParameter().getQFilters().add(qf);
        }

        billList.refresh();
        // Clears the selection so rows that were just moved do not stay selected after the
        // refresh.
        billList.clearSelection();
    }
}
