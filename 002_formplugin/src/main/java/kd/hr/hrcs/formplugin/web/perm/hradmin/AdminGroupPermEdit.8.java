package kd.hr.hrcs.formplugin.web.perm.hradmin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.formplugin.bean.AdminGroupOrgSearchBean;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.extpoint.permission.hradmi.IAdminGroupPermSubPlugin;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class AdminGroupPermEdit extends HRDataBaseEdit implements TreeNodeQueryListener, TreeNodeClickListener,
    TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener, IAdminGroupPermSubPlugin {
    /**
     * Index 2 of each "_split_" value is read as the org's long number.
     */
    private Map<String, String> bizUnitNodeMap; // 内存级 id-long缓存，业务树

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void beforeClosed(BeforeClosedEvent e) {
        IDataModel model = this.getModel();
        // A non-empty "dataChanged" entry means there are unsaved edits.
        boolean ifChanged = StringUtils.isNotEmpty(this.getPageCache().get("dataChanged"));
        if (ifChanged) {
            ConfirmCallBackListener confirmCallBacks =
                new ConfirmCallBackListener("beforeCloseConfirm", this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("返回编辑", "AdminGroupPermEdit_23", "hrmp-hrcs-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("直接退出", "AdminGroupPermEdit_24", "hrmp-hrcs-formplugin", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString(
                "检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "AdminGroupPermEdit_25",
                "hrmp-hrcs-formplugin", new Object[0]);
            this.getView().showConfirm(msg, model.getChangeDesc(), options, ConfirmTypes.Save, confirmCallBacks,
                btnNameMaps);
            // Closing is cancelled here. The form is closed in confirmCallBack when the user picks
            // "直接退出".
            e.setCancel(true);
        } else {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String adminGroupStr = (String)customParams.get("adminGroupId");
            if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                // The group's mutex is released only in EDIT status, with the same keys
                // confirmCallBack uses.
                MutexHelper.release("perm_useradmingroup", "groupassignperm", adminGroupStr);
            }
            removeCacheByClose();
        }
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        if ("beforeCloseConfirm".equals(callBackId)) {
            // 点击退出
            if (event.getResult() == MessageBoxResult.Yes) {
                PermFormCommonUtil.closeClientForm(this.getView());
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                String adminGroupStr = (String)customParams.get("adminGroupId");
                if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                    MutexHelper.release("perm_useradmingroup", "groupassignperm", adminGroupStr);
                }
                removeCacheByClose();
            }
        } else if ("save".equals(callBackId)) {
            if (event.getResult() == MessageBoxResult.Yes) {
                DynamicObject dataEntity = (DynamicObject)this.getModel().getDataEntity(true);
                String preData = this.getPageCache().get("preData");
                // The save confirmation is finished with the snapshot stored under "preData".
                this.afterConfirm(dataEntity, preData, "btn_save");
            }
        }

    }

    /********************组织树ajax加载逻辑*********************/
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent event) {
        TreeView tv = (TreeView)event.getSource();
        String nodeId = (String)event.getNodeId();
        Boolean checked = event.getChecked();
        String treeViewKey = tv.getKey();
        // "-1" is the id of the root node.
        if ("-1".equals(nodeId)) {// 根节点
            if (checked) {// 全选
                checkAtRoot(tv, treeViewKey);
            } else {// 全不选
                // Unchecking the root clears every checked node on the client and then resets the
                // cached ids and flags.
                tv.uncheckNodes(tv.getTreeState().getCheckedNodeIds());
                treeNodeUncheckAtRoot(treeViewKey);
            }
        } else {
            checkTreeNode(tv, treeViewKey, nodeId, checked);
        }

    }

    /**
     * 勾选树节点，更新相关缓存操作
     */
    @ExcludeFromJacocoGeneratedReport
    private void checkTreeNode(TreeView tv, String treeViewKey, String nodeId, boolean checked) {
        IPageCache pageCache = this.getPageCache();
        String longNumber = "";
        String leftNodesCheckedCacheKey = null;
        String orgRootNodeCacheKey = null;
        boolean includeSub = false;
        boolean searchMode = false;// 检索模式
        String treeSource = "";// 当前树数据
        if ("orgtree".equals(treeViewKey)) {
            // For the left tree, the node id must already be a key in bizUnitNodeMap. Index 2 of
            // the "_split_" value is the long number.
            longNumber = bizUnitNodeMap.get(nodeId).split("_split_")[2];
            leftNodesCheckedCacheKey = "orgTreeLeftNodeIds";
            orgRootNodeCacheKey = "orgTreeLeftRoot";
            includeSub = (boolean)this.getModel().getValue("bizleftincludesub");
            searchMode = !StringUtils.isEmpty((this.getPageCache().get("orgtree_search")));
            treeSource = "bizLeftSource";
        } else if ("selectedorgtree".equals(treeViewKey)) {
            String orgInfo = bizUnitNodeMap.get(nodeId);
            if (StringUtils.isEmpty(orgInfo)) { // 授权界面
                // A right-tree node can be missing from bizUnitNodeMap, so its long number is read
                // from the org structure table with view 15.
                longNumber = queryOrgLongNumber(Long.parseLong(nodeId), 15L);
            } else {
                longNumber = orgInfo.split("_split_")[2];
            }

            leftNodesCheckedCacheKey = "orgTreeRightNodeIds";
            orgRootNodeCacheKey = "orgTreeRightRoot";
            includeSub = (boolean)this.getModel().getValue("bizrightincludesub");
            searchMode = !StringUtils.isEmpty((this.getPageCache().get("selectedorgtree_search")));
            treeSource = "bizRightSource";
        }
        // 已勾选业务树
        String leftTreeNodeIdsJson = pageCache.get(leftNodesCheckedCacheKey);
        Set<String> ids = new HashSet<>(1000);
        if (StringUtils.isNotEmpty(leftTreeNodeIdsJson)) {
            ids = SerializationUtils.fromJsonString(leftTreeNodeIdsJson, Set.class);
        }
        if (checked) {
            ids.add(nodeId);
        } else {
            ids.remove(nodeId);
        }

        // This needs the root tree to already be cached under orgRootNodeCacheKey.
        TreeNode treeRootFromCache = SerializationUtils.fromJsonString(pageCache.get(orgRootNodeCacheKey), TreeNode.class);
        TreeNode parentTreeNode = treeRootFromCache.getTreeNode(nodeId, 100);
        // In the cached tree copy, the checkable flag holds the node's checked state. Select-all
        // sets it true, and unchecking at the root clears it.
        parentTreeNode.setCheckable(checked);
        if (includeSub) {
            // 同步处理子节点的勾选状态
            List<TreeNode> childrenNodes2Handle = new ArrayList<>(10);
            List<String> childrenNodes2HandleId = new ArrayList<>(10);
            // While a search is active, the cached source is not the full subtree, so only
            // children already present in the cached tree are synced.
            if (searchMode) {
                synchronizeSubOrg(parentTreeNode, ids, childrenNodes2Handle, childrenNodes2HandleId, checked);
            } else {
                List<AdminGroupOrgSearchBean> dataSource =
                    SerializationUtils.fromJsonStringToList(pageCache.get(treeSource), AdminGroupOrgSearchBean.class);
                // A trailing space makes the prefix match only real descendants. "01 02 " matches
                // "01 02 03" but not the sibling "01 020", and it never matches the node itself.
                longNumber += ' ';
                for (AdminGroupOrgSearchBean bean : dataSource) {
                    if (bean.getLongNumber().startsWith(longNumber)) {
                        String currentNodeId = bean.getId();
                        TreeNode treeNode = treeRootFromCache.getTreeNode(currentNodeId, 100);
                        if (treeNode != null) {
                            childrenNodes2Handle.add(treeNode);
                            childrenNodes2HandleId.add(currentNodeId);
                            treeNode.setCheckable(checked);
                        }
                        if (checked) {
                            ids.add(currentNodeId);
                        } else {
                            ids.remove(currentNodeId);
                        }
                    }
                }
            }
            // checkNodes takes node objects but uncheckNodes takes ids. This is why both lists are
            // filled.
            if (checked) {
                tv.checkNodes(childrenNodes2Handle);
            } else {
                tv.uncheckNodes(childrenNodes2HandleId);
            }
        }

        // 保存改变后的全量树到缓存
        pageCache.put(orgRootNodeCacheKey, SerializationUtils.toJsonString(treeRootFromCache));
        // 把树勾选结果的ID同步更新到各自的缓存中
        pageCache.put(leftNodesCheckedCacheKey, SerializationUtils.toJsonString(ids));
    }

    /**
     * 查询长编码
     *
     * @param orgId 组织ID
     * @param viewId 视图ID
     * @return String 长编码
     */
    private String queryOrgLongNumber(long orgId, long viewId) {
        String sql = "SELECT flongnumber FROM t_org_structure WHERE forgid = ? and fviewid = ? ";
        return DB.query(DBRoute.base, sql, new Object[] {orgId, viewId}, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws Exception {
                String longNumber = "";
                // Only the first matching row is used.
                if (rs.next()) {
                    longNumber = rs.getString(1);
                }
                if (StringUtils.isNotEmpty(longNumber)) {
                    // '!' is turned into a space so the result compares the same way as the
                    // space-separated long numbers used for prefix matching. If no row matches,
                    // the result is an empty string.
                    longNumber = longNumber.replace('!', ' ');
                }
                return longNumber;
            }
        });
    }

    /**
     * 递归同步子节点的勾选状态
     * 
     * @param treeNode 当前树节点
     * @param ids 已勾选的节点ID集合
     * @param childrenNodes2Handle 所有需要处理的子组织树节点
     * @param childrenNodes2HandleId 所有需要取消勾选的子组织ID
     * @param checked 是否勾选
     */
    private void synchronizeSubOrg(TreeNode treeNode, Set<String> ids, List<TreeNode> childrenNodes2Handle,
        List<String> childrenNodes2HandleId, boolean checked) {
        List<TreeNode> children = treeNode.getChildren();
        if (!CollectionUtils.isEmpty(children)) {
            for (TreeNode child : children) {
                String id = child.getId();
                child.setCheckable(checked);
                if (checked) {
                    ids.add(id);
                } else {
                    ids.remove(id);
                    // Ids are collected only when unchecking, because the check path passes node
                    // objects instead.
                    childrenNodes2HandleId.add(id);
                }
                synchronizeSubOrg(child, ids, childrenNodes2Handle, childrenNodes2HandleId, checked);
            }
            // Children are added after recursing, so deeper nodes appear in the list before their
            // parents.
            childrenNodes2Handle.addAll(children);
        }
    }

    /**
     * 不勾选根节点后，需要清空相应存储key对应的缓存(左侧或右侧)
     *
     * @param treeViewKey 树控件标识
     */
    private void treeNodeUncheckAtRoot(String treeViewKey) {
        String treeNodeRootCache = null;
        // 不勾选组织树上的业务树或者行政树的全部，则需要将所有的节点设置为不可勾选
        if ("selectedorgtree".equals(treeViewKey)) {
            treeNodeRootCache = "orgTreeRightRoot";
            getPageCache().remove("orgTreeRightNodeIds");
        } else if ("orgtree".equals(treeViewKey)) {
            treeNodeRootCache = "orgTreeLeftRoot";
            getPageCache().remove("orgTreeLeftNodeIds");
        } else if ("selectedadminorgtree".equals(treeViewKey)) {
            treeNodeRootCache = "AdminOrgTreeRightRoot";
            getPageCache().remove("AdminOrgTreeRightNodeIds");
        } else if ("adminorgtree".equals(treeViewKey)) {
            treeNodeRootCache = "AdminOrgTreeLeftRoot";
            getPageCache().remove("AdminOrgTreeLeftNodeIds");
        }
        // The root for this tree must already be cached. An unknown key leaves treeNodeRootCache
        // null.
        TreeNode treeNodeRoot =
            SerializationUtils.fromJsonString(getPageCache().get(treeNodeRootCache), TreeNode.class);
        treeNodeRoot.setCheckable(false);
        List<TreeNode> children = treeNodeRoot.getChildren();
        // 递归设置节点为不可勾选，节点本身的勾选会由框架做处理
        uncheckChildNodes(children);
        getPageCache().put(treeNodeRootCache, SerializationUtils.toJsonString(treeNodeRoot));
    }

    /**
     * 递归取消勾选子节点的勾选
     *
     * @param nodes 待取消勾选的子节点列表
     */
    private void uncheckChildNodes(List<TreeNode> nodes) {
        if (!CollectionUtils.isEmpty(nodes)) {
            nodes.forEach(x -> {
                // Only the cached flag is cleared. The client-side check state is handled by the
                // caller.
                x.setCheckable(false);
                List<TreeNode> children = x.getChildren();
                uncheckChildNodes(children);
            });
        }
    }

    public void checkAtRoot(TreeView tv, String treeViewKey) {
        IPageCache pageCache = this.getPageCache();
        String treeNodeCacheKey = "";
        String treeNodesCheckedCacheKey = "";
        String treeSource = "";// 全量树数据的缓存key
        if ("orgtree".equals(treeViewKey)) {
            treeNodeCacheKey = "orgTreeLeftRoot";
            treeNodesCheckedCacheKey = "orgTreeLeftNodeIds";
            // During a search, select-all adds only the search results to the checked ids, not the
            // whole source.
            treeSource = StringUtils.isEmpty(pageCache.get("orgtree_search"))
                ? "bizLeftSource" : "bizLeftSource_search";
        } else if ("selectedorgtree".equals(treeViewKey)) {
            treeNodeCacheKey = "orgTreeRightRoot";
            treeNodesCheckedCacheKey = "orgTreeRightNodeIds";
            treeSource = StringUtils.isEmpty(pageCache.get("selectedorgtree_search"))
                ? "bizRightSource" : "bizRightSource_search";
        }
        // 载入前面勾选的business和管理组织ID
        String orgTreeLeftNodeIdsJson = pageCache.get(treeNodesCheckedCacheKey);
        Set<String> orgTreeLeftNodeIds;

        // When no ids are cached, the new set starts empty, so select-all stores only the ids it
        // marks.
        if (orgTreeLeftNodeIdsJson != null) {
            orgTreeLeftNodeIds = SerializationUtils.fromJsonString(orgTreeLeftNodeIdsJson, Set.class);
        } else {
            orgTreeLeftNodeIds = new HashSet<>(16);
        }

        // 从全量的树上标记选中状态
        String treeSourceData = pageCache.get(treeSource);
        if (StringUtils.isNotEmpty(treeSourceData)) {
            List<AdminGroupOrgSearchBean> dataSource = SerializationUtils.fromJsonStringToList(treeSourceData, AdminGroupOrgSearchBean.class);
            for (AdminGroupOrgSearchBean bean : dataSource) {
                orgTreeLeftNodeIds.add(bean.getId());
            }
        }
        // 从组织树缓存中取出根节点
        String orgTreeRootCache = pageCache.get(treeNodeCacheKey);
        if (StringUtils.isNotEmpty(orgTreeRootCache)) {
            TreeNode rootOrgNode = SerializationUtils.fromJsonString(orgTreeRootCache, TreeNode.class);
            if (rootOrgNode != null) {
                rootOrgNode.setCheckable(true);
                List<TreeNode> childNodeNeedChecked = new ArrayList<>(1000);
                List<String> childrenNodes2HandleId = new ArrayList<>(10);
                // 勾选根节点以及根节点下所有子节点，不重复勾选
                synchronizeSubOrg(rootOrgNode, orgTreeLeftNodeIds, childNodeNeedChecked, childrenNodes2HandleId, true);
                tv.checkNodes(childNodeNeedChecked);
                getPageCache().put(treeNodesCheckedCacheKey, SerializationUtils.toJsonString(orgTreeLeftNodeIds));
                getPageCache().put(treeNodeCacheKey, SerializationUtils.toJsonString(rootOrgNode));
            }
        }
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String adminGroupIdStr = (String)customParams.get("adminGroupId");
        String adminGroupParentIdStr = (String)customParams.get("adminGroupParentId");
        // The preset parent id is not numeric, so it is mapped to "0" before Long.parseLong parses
        // it.
        if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equalsIgnoreCase(adminGroupParentIdStr)) {// 预置超级行政组织ID
            adminGroupParentIdStr = "0";
        }
        Long adminGroupId = Long.parseLong(adminGroupIdStr);
        TreeView tv = (TreeView)e.getSource();
        String nodeId = (String)e.getNodeId();
        switch (tv.getKey()) {
            case "orgtree":// 左侧业务单元树
                // The left tree lists the orgs of the parent group, not of the group being edited.
                adminGroupId = Long.parseLong(adminGroupParentIdStr);// 业务树只返回父节点的
                // When "11_super" is cached, the left tree is loaded with group id 0 instead of
                // the parent's id.
                String topBizTree = getPageCache().get("11_super");
                if (StringUtils.isNotEmpty(topBizTree)) {
                    commonQueryTreeNodeChildren(tv, nodeId, "11", 0L,
                        "orgTreeLeftRoot", true, "orgTreeLeftNodeIds");
                } else {
                    commonQueryTreeNodeChildren(tv, nodeId, "11", adminGroupId,
                        "orgTreeLeftRoot", true, "orgTreeLeftNodeIds");
                }
                break;
            case "selectedorgtree":// 右侧业务单元树
                commonQueryTreeNodeChildren(tv, nodeId, "11", adminGroupId,
                    "orgTreeRightRoot", false, "orgTreeRightNodeIds");
                break;
            default:
                break;
        }
    }

    private void commonQueryTreeNodeChildren(TreeView tv, String nodeId, String orgViewType, Long adminGroupId,
        String treeRootCache, boolean isLeftTree, String treeNodeIdCheckedCache) {
        String orgDataCacheKey = null;
        String errorMsgNotInView = null;
        String errorMsgNotInView2 = null;
        boolean isBizTree = false;
        if (orgViewType.equals("11")) {
            // Org data is cached per group id, so the left and right trees keep separate lists.
            orgDataCacheKey = adminGroupId + "_current_BizDatas";
            errorMsgNotInView = ResManager.loadKDString("该业务单元不在视图中。", "AdminGroupPermEdit_26", "hrmp-hrcs-formplugin", new Object[0]);
            errorMsgNotInView2 = ResManager.loadKDString("部分业务单元不在视图中。", "AdminGroupPermEdit_27", "hrmp-hrcs-formplugin", new Object[0]);
            isBizTree = true;
        }
        String orgDataStr = getPageCache().get(orgDataCacheKey);
        List<String> orgData;
        // 业务单元：0id_split_1name_split_2longNumber_split_3是否法人
        if (StringUtils.isNotEmpty(orgDataStr) && !"[]".equals(orgDataStr)) {
            orgData = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        } else {
            // 重新查询数据
            orgData = queryOrgLongNumberByAdminGroupId(adminGroupId, orgViewType, isLeftTree);
        }
        // 获取被点击节点的数据
        Map<String, Object> checkedNodeLongInfo = OrgServiceHelper.getOrgLongProperty(orgViewType, Long.parseLong(nodeId));
        String checkedNodeLongNumber = (String)checkedNodeLongInfo.get("number");
        // If the clicked org has no long number in this view, no children are added and the caches
        // stay unchanged.
        if (checkedNodeLongNumber == null) {
            return;
        }
        // 长编码中的'!'替换为空格
        checkedNodeLongNumber = checkedNodeLongNumber.replace('!', ' ');

        TreeNode treeRootNodeCache =
            SerializationUtils.fromJsonString(getPageCache().get(treeRootCache), TreeNode.class);
        TreeNode parentTreeNode = treeRootNodeCache.getTreeNode(nodeId, 100);

        // 遍历
        int size = orgData.size();
        int i = 0;
        List<TreeNode> nodes = new ArrayList<>(10);
        // This is a sentinel that no real long number equals or starts with, so the first
        // descendant found is always treated as a direct child.
        String lastLongNumber = "_";
        for (String data : orgData) {
            String[] orgDataArr = data.split("_split_");
            String orgName = orgDataArr[1];
            if (orgDataArr.length < 5) {
                i++;
                continue;
            }
            String orgLongNumber = orgDataArr[2];
            if (null == orgLongNumber || orgName == null) {
                this.getView().showTipNotification(errorMsgNotInView2, 7000);
                i++;
                continue;
            }
            // Skip the clicked node itself and every org outside its subtree. The space after the
            // prefix stops "01 02" from matching "01 020".
            if (orgLongNumber.equals(checkedNodeLongNumber) || !orgLongNumber.startsWith(checkedNodeLongNumber + " ")) {
                i++;
                continue;
            }
            // This keeps only direct children, and it works only when orgData is ordered so that
            // each org's descendants follow it. For example, clicking "01" with data "01 02", "01
            // 02 03", "01 04" adds 02, skips 03 as a deeper level under 02, then adds 04.
            if (orgLongNumber.startsWith(lastLongNumber + " ") || orgLongNumber.equals(lastLongNumber)) {
                // 不是直接下级，忽略相应节点
                i++;
                continue;
            }
            // 拼树
            TreeNode node = new TreeNode();
            node.setParentid(nodeId);
            // 判断有无子节点，若一个节点没有子节点，则不需要添加children，则在页面上也不出现收缩的小符号，若有则添加
            if (i + 1 < size) {
                String nextOrg = orgData.get(i + 1);
                String[] orgDataArrNext = nextOrg.split("_split_");
                if (orgDataArrNext.length < 5) {// 忽略非法数据
                    i++;
                    continue;
                }
                String nextLongNumber = orgDataArrNext[2];
                if (nextLongNumber.startsWith(orgLongNumber + " ")) {// 判断下一个元素是不是它的直接下级
                    node.setChildren(new ArrayList<>());
                }
            }
            node.setId(orgDataArr[0]);
            node.setText(orgDataArr[1]);
            node.setLongNumber(orgDataArr[2]);
            // Index 3 is the legal-entity flag, which selects the icon.
            if (isBizTree && Boolean.parseBoolean(orgDataArr[3])) {
                node.setIcon("kdfont kdfont-faren");
            }
            nodes.add(node);
            lastLongNumber = orgLongNumber;
            i++;
        }

        // 添加子节点到树
        tv.addNodes(nodes);
        // Lazily loaded nodes are re-checked from the cached ids, so a select-all made before
        // expanding still shows on the new children.
        String treeNodeIdCheckedJson = getPageCache().get(treeNodeIdCheckedCache);
        Set<String> ids = new HashSet<>(1000);
        if (StringUtils.isNotEmpty(treeNodeIdCheckedJson)) {
            ids = SerializationUtils.fromJsonString(treeNodeIdCheckedJson, Set.class);
        }
        // 批量获取需要勾选的节点
        List<TreeNode> needCheckChildren = new ArrayList<>(10);
        for (TreeNode node : nodes) {
            if (ids.contains(node.getId())) {
                node.setCheckable(true);
                needCheckChildren.add(node);
            }
        }
        tv.checkNodes(needCheckChildren);

        // New nodes are attached to the cached tree so later check handling can find them through
        // getTreeNode.
        if (!CollectionUtils.isEmpty(nodes)) {
            if (parentTreeNode.getChildren() == null) {
                parentTreeNode.setChildren(new ArrayList<>(10));
            }
            parentTreeNode.getChildren().addAll(nodes);
            getPageCache().put(treeRootCache, SerializationUtils.toJsonString(treeRootNodeCache));
        }

    }

}
