/*
 * Drives an edit form that links one user to a set of administrative organizations, where a lazily
 * loaded organization tree feeds the adminorgentry grid through the add button. A new record
 * defaults org to the HR root, leaves user editable and hides both enable/disable bars. Loading or
 * binding an existing record rebuilds the grid from the stored entries for the selected user. Tree
 * nodes are fetched from haos_adminorgstructure one parent level at a time, with leaf flags
 * recomputed from sub-organization counts. Keyword search steps through matches one Enter press at
 * a time, keeping the match list, working list, last text and current index in the page cache.
 */
package kd.hr.hrcs.formplugin.web.perm.permfile;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.md.AdminOrgBusinesServiceHelper;
import kd.hr.hrcs.bussiness.md.AdminOrgQueryParamInfo;
import kd.hr.hrcs.bussiness.servicehelper.PermFilesServiceHelper;

@ExcludeFromJacocoGeneratedReport
@Deprecated
public class PermFilesEdit extends HRDataBaseEdit
        implements TreeNodeClickListener, TreeNodeCheckListener, TreeNodeQueryListener, SearchEnterListener {

    private static final String ADMINORG_ENABLE = "orgteam.enable";
    private static final String BAR_ENABLE = "bar_enable";
    private static final String BAR_DISABLE = "bar_disable";
    /**
     * Organization field on the structure rows; getRootDynamicObject filters on it to find the row
     * of the admin root org.
     */
    private static final String ADMINORG = "orgteam";
    private static final String ADMINORGENTRY = "adminorgentry";
    private static final String ADMINORG_ID = ADMINORG + ".id";

    /**
     * Reads the expanded node and the tree's focus node on each check but stores neither; checked
     * ids are consumed later by the add button and replaced by search.
     */
    public void treeNodeCheck(TreeNodeCheckEvent event) {
        event.getExpandedNode();
        TreeView tree = (TreeView)getView().getControl("treeview");
        tree.getTreeState().getFocusNode();
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners(new String[]{"btn_add", "btn_remove"});
        TreeView tv = (TreeView)getView().getControl("treeview");
        tv.addTreeNodeClickListener(this);
        tv.addTreeNodeCheckListener(this);
        tv.addTreeNodeQueryListener(this);
        Search search = (Search)getView().getControl("searchap");
        if (search != null) {
            search.addEnterListener(this);
        }

    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        this.getModel().setValue("org", OrgServiceUtil.getHRRootOrgId());
        this.getView().setEnable(Boolean.TRUE, new String[]{"user"});
        TreeView tree = (TreeView)this.getView().getControl("treeview");
        tree.deleteAllNodes();
        tree.addNode(this.getRootNode());
        this.showButton(false);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        TreeView tree = (TreeView)this.getView().getControl("treeview");
        tree.deleteAllNodes();
        tree.addNode(this.getRootNode());

        DynamicObject userDyp = (DynamicObject)this.getModel().getValue("user");
        if (userDyp != null) {
            Long userId = userDyp.getLong("id");
            DynamicObject[] adminorgEntrys = PermFilesServiceHelper.getPermAdminorgEntrysByUserId(userId);
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            // count is read after the clear and rows are addressed as count + mark, so with count
            // 0 and three stored entries the values fill rows 0, 1 and 2.
            model.deleteEntryData("adminorgentry");
            int count = model.getEntryRowCount("adminorgentry");
            if (adminorgEntrys.length > 0) {
                // Rows are appended first so that each indexed setValue below targets a row that
                // exists.
                model.batchCreateNewEntryRow("adminorgentry", adminorgEntrys.length);
                int mark = 0;

                for (DynamicObject adminorgEntry : adminorgEntrys) {
                    this.getModel().setValue("adminorg", adminorgEntry.getLong("adminorg.id"), count + mark);
                    // entryid receives the id of the stored entry row itself, while adminorg
                    // receives the organization id read through adminorg.id.
                    this.getModel().setValue("entryid", adminorgEntry.getLong("id"), count + mark);
                    this.getModel().setValue("containssub", adminorgEntry.getBoolean("containssub"), count + mark);
                    ++mark;
                }
            }
        }

        // Sends the view's pending updates to the client after the tree and grid changes.
        getView().sendFormAction(this.getView());
    }

    @Override
    public void afterLoadData(EventObject eventObject) {
        super.afterLoadData(eventObject);
        DynamicObject user = (DynamicObject)this.getModel().getValue("user");
        if (user != null) {
            Long userId = user.getLong("id");
            DynamicObject[] adminorgEntrys = PermFilesServiceHelper.getPermAdminorgEntrysByUserId(userId);
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            model.deleteEntryData("adminorgentry");
            int cunt = model.getEntryRowCount("adminorgentry");
            if (adminorgEntrys.length > 0) {
                model.batchCreateNewEntryRow("adminorgentry", adminorgEntrys.length);
                int tag = 0;

                for (DynamicObject adminorgEntry : adminorgEntrys) {
                    this.getModel().setValue("adminorg", adminorgEntry.getLong("adminorg.id"), cunt + tag);
                    this.getModel().setValue("entryid", adminorgEntry.getLong("id"), cunt + tag);
                    this.getModel().setValue("containssub", adminorgEntry.getBoolean("containssub"), cunt + tag);
                    ++tag;
                }
            }
        }

        this.showButton(true);
        this.getView().setEnable(Boolean.FALSE, new String[]{"user"});
        this.getView().sendFormAction(this.getView());
    }

    /**
     * Lazy-load handler: fetches only the direct children of the expanded node and appends them;
     * the node id is parsed with Long.valueOf further down, so it must be a numeric organization
     * id.
     */
    public void queryTreeNodeChildren(TreeNodeEvent event) {
        TreeView tree = (TreeView)this.getView().getControl("treeview");
        String currentNodeId = event.getNodeId().toString();
        List<TreeNode> treeNodes = this.getChildNodes("haos_adminorgstructure", currentNodeId);
        tree.addNodes(treeNodes);
    }

    /**
     * Keeps one permission file per user: when the chosen user already has one, the user field is
     * set back to null and an error notification is shown.
     */
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propertyName = args.getProperty().getName();
        if (HRStringUtils.equals(propertyName, "user")) {
            DynamicObject user = (DynamicObject)this.getModel().getValue("user");
            if (user != null) {
                DynamicObject res = PermFilesServiceHelper.getPermFileByUserId(user.getLong("id"));
                if (res != null) {
                    this.getModel().setValue("user", null);
                    this.getView().showErrorNotification(ResManager.loadKDString("该用户已有对应的权限档案，不可新增！", "PermFilesEdit_0", "hrmp-hrcs-formplugin", new Object[0]));
                }
            }
        }

    }

    /**
     * With showButtom false both bars are hidden; otherwise an enable value of "1" shows only the
     * disable bar and any other value shows only the enable bar.
     */
    private void showButton(boolean showButtom) {
        if (showButtom) {
            String enable = (String)this.getModel().getValue("enable");
            if (HRStringUtils.equals(enable, "1")) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"bar_disable"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_enable"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_disable"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"bar_enable"});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_disable", "bar_enable"});
        }

    }

    /**
     * Builds the root from the admin root org's structure row, opened and carrying its longnumber
     * as data; when no row is found the placeholder from getDefaultRoot is returned instead.
     */
    private TreeNode getRootNode() {
        TreeNode root = new TreeNode();
        DynamicObject rootDy = this.getRootDynamicObject();
        if (rootDy == null) {
            return this.getDefaultRoot();
        } else {
            String rootId = rootDy.getString("id");
            String rootName = rootDy.getString("name");
            String rootLongNumber = rootDy.getString("longnumber");
            root.setId(rootId);
            root.setText(rootName);
            root.setData(rootLongNumber);
            root.setParentid("");
            root.setChildren(new ArrayList());
            root.setIsOpened(true);
            // Replaces the empty list set above with the direct children; deeper levels arrive
            // later through queryTreeNodeChildren.
            root.setChildren(this.getChildNodes("haos_adminorgstructure", rootId));
            return root;
        }
    }

    /**
     * Placeholder root with the fixed id emptyRoot and a localized label; it gets no children
     * list.
     */
    protected TreeNode getDefaultRoot() {
        TreeNode rootNode = new TreeNode();
        rootNode.setId("emptyRoot");
        rootNode.setText(ResManager.loadKDString("待创建组织", "PermFilesEdit_1", "hrmp-hrcs-formplugin", new Object[0]));
        return rootNode;
    }

    /**
     * btn_add copies the checked tree nodes into the grid as new rows; btn_remove only clears the
     * grid's entry state.
     */
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control)evt.getSource();
        String key = ctlSource.getKey();
        if (HRStringUtils.equals("btn_add", key)) {
            TreeView tree = (TreeView)this.getView().getControl("treeview");
            List<String> checkedNodeIds = tree.getTreeState().getCheckedNodeIds();
            // With nothing checked a tip is shown but the method carries on; the size check below
            // then skips row creation.
            if (checkedNodeIds.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选中数据！", "PermFilesEdit_2", "hrmp-hrcs-formplugin", new Object[0]));
            }

            // Drops ids already in the grid so an organization is not added twice, e.g. checked
            // [10, 11, 12] with 11 in the grid leaves [10, 12], which fill rows cunt and cunt + 1.
            this.removeOrgIds(checkedNodeIds);
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            int cunt = model.getEntryRowCount("adminorgentry");
            if (checkedNodeIds.size() > 0) {
                model.batchCreateNewEntryRow("adminorgentry", checkedNodeIds.size());
                int tag = 0;
                tree.uncheckNodes(checkedNodeIds);
                // Every row added in this click takes the same containssub value, read from
                // checkfield at the moment of adding.
                boolean res = (Boolean)this.getModel().getValue("checkfield");

                for (String checkedNodeId : checkedNodeIds) {
                    this.getModel().setValue("adminorg", checkedNodeId, cunt + tag);
                    this.getModel().setValue("containssub", res, cunt + tag);
                    ++tag;
                }

                this.getView().sendFormAction(this.getView());
            }

            // Reads the checked ids again and unchecks them, which also clears checks on ids that
            // were filtered out above because they were already in the grid.
            checkedNodeIds = tree.getTreeState().getCheckedNodeIds();
            tree.uncheckNodes(checkedNodeIds);
        } else if (HRStringUtils.equals("btn_remove", key)) {
            EntryGrid entryGrid = (EntryGrid)this.getView().getControl("adminorgentry");
            entryGrid.clearEntryState();
        }

    }

    /**
     * For close the dirty flag is cleared before the operation runs, so close proceeds as if
     * nothing changed; the save branch reads the flag without acting on it.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        if (HRStringUtils.equals(key, "save")) {
            this.getModel().getDataChanged();
        } else if (HRStringUtils.equals(key, "close")) {
            this.getModel().setDataChanged(false);
        }

    }

    /**
     * Clears the dirty flag again on every close path, not only the close operation.
     */
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        this.getModel().setDataChanged(false);
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // SaveAndNew is tested before the key, so a save-and-new never reaches the save branch; it
        // refreshes the view and clears the dirty flag.
        if (op instanceof SaveAndNew) {
            TreeView tree = (TreeView)this.getView().getControl("treeview");
            tree.getView().updateView();
            this.getModel().setDataChanged(false);
        } else if (HRStringUtils.equals(key, "save")) {
            boolean isSuccess = args.getOperationResult().isSuccess();
            // A successful save turns the record into a saved one: the state bar appears and the
            // user field is locked, as in afterLoadData.
            if (isSuccess) {
                this.showButton(true);
                this.getView().setEnable(Boolean.FALSE, new String[]{"user"});
                this.getView().updateView();
            }
        } else if (HRStringUtils.equals(key, "deleteentry")) {
            // Deleting grid rows marks the data as changed.
            this.getModel().setDataChanged(true);
        } else if (HRStringUtils.equals(key, "enable") || HRStringUtils.equals(key, "disable")) {
            boolean isSuccess = args.getOperationResult().isSuccess();
            if (isSuccess) {
                // Re-evaluates which bar shows from the enable value the operation has just
                // changed.
                this.showButton(true);
            }
        }

    }

    /**
     * Removes from the given list, in place, each adminorg id already in the grid;
     * List.remove(Object) drops one occurrence per grid row.
     */
    private void removeOrgIds(List<String> checkedNodeIds) {
        DynamicObjectCollection adminOrgColl = this.getModel().getEntryEntity("adminorgentry");

        for (DynamicObject adminOrg : adminOrgColl) {
            String adminorgId = adminOrg.getString("adminorg.id");
            checkedNodeIds.remove(adminorgId);
        }

    }

    /**
     * Turns the flat rows under parentId into nodes and links them by parent id: a node whose
     * parent is in the same batch is nested under it, the rest are returned top-level. Since rows
     * are queried with parentorgteam equal to parentId, rows A and B both under P give [A, B].
     */
    private List<TreeNode> getChildNodes(String entityName, String parentId) {
        List<TreeNode> nodes = new ArrayList();
        List<Map<String, String>> treeView = this.getTreeViewByParent(entityName, parentId);
        if (treeView.size() > 0) {
            for (Map<String, String> map : treeView) {
                nodes.add(this.genTreeNode(map));
            }
        }

        List<TreeNode> list = new ArrayList();
        Map<String, TreeNode> dctItems = new HashMap(nodes.size());

        for (TreeNode node : nodes) {
            dctItems.put(node.getId(), node);
        }

        for (TreeNode treeNode : nodes) {
            TreeNode parentNode = dctItems.get(treeNode.getParentid());
            if (parentNode != null) {
                if (parentNode.getChildren() == null) {
                    // genTreeNode leaves leaf nodes with a null children list, so one is created
                    // before the first child is attached.
                    parentNode.addChildren(new ArrayList());
                }

                parentNode.getChildren().add(treeNode);
            } else {
                list.add(treeNode);
            }
        }

        return list;
    }

    /**
     * Flattens query rows into string maps keyed id, name, parent and isleaf; isleaf is written as
     * "1" or "0" for genTreeNode to read back.
     */
    private List<Map<String, String>> getTreeViewByParent(String entityName, String parentId) {
        List<Map<String, String>> list = new ArrayList();
        DynamicObjectCollection dyColl = this.getTreeViewCollection(entityName, parentId);
        // A null or empty collection yields an empty list, so the parent gets no child nodes.
        if (dyColl == null || dyColl.size() == 0) {
            return list;
        }

        for (DynamicObject dy : dyColl) {
            String enable = dy.getString("orgteam.enable");
            Map<String, String> map = new HashMap(16);
            map.put("id", dy.getString("id"));
            // Enable value "0" marks a disabled organization, whose name is placed into the
            // localized disabled label through its %s placeholder.
            if (HRStringUtils.equals("0", enable)) {
                map.put("name", ResManager.loadKDString("%s(已禁用)", "PermFilesEdit_3", "hrmp-hrcs-formplugin", new Object[]{dy.getString("name")}));
            } else {
                map.put("name", dy.getString("name"));
            }

            map.put("parent", dy.getString("parentorgteam"));
            map.put("isleaf", dy.getBoolean("isleaf") ? "1" : "0");
            list.add(map);
        }

        return list;
    }

    /**
     * Returns early when id or name is empty, leaving a node with only its parent, and id, set.
     * Rows with isleaf "0" get an empty children list; leaf rows get none.
     */
    private TreeNode genTreeNode(Map<String, String> paramMap) {
        TreeNode node = new TreeNode();
        String parentId = paramMap.get("parent");
        node.setParentid(parentId);
        String nodeId = paramMap.get("id");
        if (HRStringUtils.isEmpty(nodeId)) {
            return node;
        } else {
            node.setId(nodeId);
            String nodeName = paramMap.get("name");
            if (HRStringUtils.isEmpty(nodeName)) {
                return node;
            } else {
                node.setText(nodeName);
                String longNumber = paramMap.get("longnumber");
                node.setData(longNumber);
                String isLeaf = paramMap.get("isleaf");
                if ("0".equals(isLeaf)) {
                    List<TreeNode> list = new ArrayList();
                    node.setChildren(list);
                }

                return node;
            }
        }
    }

    /**
     * Reads the structure row whose orgteam equals the admin root org, aliasing its id and name;
     * getRootNode falls back to the placeholder when this yields null.
     */
    protected DynamicObject getRootDynamicObject() {
        String selectFields = "orgteam.id id, orgteam.name name,longnumber";
        QFilter filter = new QFilter(ADMINORG, "=", OrgServiceUtil.getAdminRootOrgId());
        QFilter[] filters = new QFilter[]{filter};
        return HRBaseDaoFactory.getInstance("haos_adminorgstructure").queryOriginalOne(selectFields, filters);
    }

    /**
     * Queries the direct children of parentId ordered by index, then longnumber, with departments
     * and disabled organizations shown and enable value "2" excluded, then overwrites each row's
     * isleaf from a sub-organization count. The same three flags drive the filter and the count
     * query.
     */
    protected DynamicObjectCollection getTreeViewCollection(String entityName, String parentId) {
        String selectFields = "orgteam.id id, orgteam.name name,parentorgteam,longnumber,isleaf, orgteam.enable, index";
        // Long.valueOf throws NumberFormatException for a non-numeric node id.
        QFilter filter = new QFilter("parentorgteam", "=", Long.valueOf(parentId));
        boolean isShowDepartment = true;
        boolean isShowDisable = true;
        boolean isShowUnUsing = false;
        QFilter[] filters = this.getFilterArrayByFilterParams(filter, isShowDepartment, isShowDisable, isShowUnUsing);
        DynamicObjectCollection dynObjColl = HRBaseDaoFactory.getInstance(entityName).queryColl(selectFields, filters, "index,longnumber");
        List<String> orgIdList = this.getOrgIdList(dynObjColl);
        AdminOrgQueryParamInfo queryParamInfo = new AdminOrgQueryParamInfo(isShowDepartment, isShowDisable, isShowUnUsing);
        this.resetIsLeafFieldOfSubTreeNode(dynObjColl, orgIdList, queryParamInfo);
        return dynObjColl;
    }

    /**
     * Combines the parent filter with flag-driven conditions. With the flags used here (true,
     * true, false) the result holds one element: the parent filter, ANDed in place with enable !=
     * "2".
     */
    private QFilter[] getFilterArrayByFilterParams(QFilter filter, boolean isShowDepartment, boolean isShowDisable, boolean isShowUnUsing) {
        QFilter[] filters = null;
        QFilter unUsingFilter = null;
        if (!isShowUnUsing) {
            unUsingFilter = new QFilter("orgteam.enable", "!=", "2");
            filter.and(unUsingFilter);
        }

        // Hiding departments adds a teamtype filter over three fixed type ids; hiding disabled
        // organizations adds enable != "0" in either branch.
        if (!isShowDepartment) {
            Set<Long> idSet = new HashSet(16);
            idSet.add(1020L);
            idSet.add(1010L);
            idSet.add(1030L);
            QFilter companyTypeFilter = new QFilter("orgteam.teamtype", "in", idSet);
            if (isShowDisable) {
                filters = new QFilter[]{filter, companyTypeFilter};
            } else {
                QFilter filterShowEnable = new QFilter("orgteam.enable", "!=", "0");
                filters = new QFilter[]{filter, companyTypeFilter, filterShowEnable};
            }
        } else if (isShowDisable) {
            filters = new QFilter[]{filter};
        } else {
            QFilter filterShowEnable = new QFilter("orgteam.enable", "!=", "0");
            filters = new QFilter[]{filter, filterShowEnable};
        }

        return filters;
    }

    /**
     * Collects each row's id as a string, in row order, for the sub-organization count lookup.
     */
    private List<String> getOrgIdList(DynamicObjectCollection dynObjColl) {
        List<String> orgIdList = new ArrayList(dynObjColl.size());
        int size = dynObjColl.size();

        for (int i = 0; i < size; ++i) {
            orgIdList.add(String.valueOf(dynObjColl.get(i).get("id")));
        }

        return orgIdList;
    }

    /**
     * A row is marked a leaf unless the count map holds a positive count for its id; ids absent
     * from the map count as leaves, e.g. {"5": 2, "6": 0} marks 5 non-leaf and 6 leaf. An empty id
     * list skips the service call.
     */
    private void resetIsLeafFieldOfSubTreeNode(DynamicObjectCollection dynObjColl, List<String> orgIdList, AdminOrgQueryParamInfo queryParamInfo) {
        if (orgIdList.size() > 0) {
            Map<String, Integer> subOrgCountMap = AdminOrgBusinesServiceHelper.getSubAdminOrgCountMap(queryParamInfo, orgIdList);
            DynamicObject dynObj = null;
            int size = dynObjColl.size();

            for (int i = 0; i < size; ++i) {
                dynObj = dynObjColl.get(i);
                long id = dynObj.getLong("id");
                if (subOrgCountMap.get(String.valueOf(id)) != null && subOrgCountMap.get(String.valueOf(id)) > 0) {
                    dynObj.set("isleaf", Boolean.FALSE);
                } else {
                    dynObj.set("isleaf", Boolean.TRUE);
                }
            }
        }

    }

    /**
     * Each Enter press either starts a new search or steps to the next match. With no matches the
     * cache is rebuilt and a 'nothing found' tip is shown; otherwise handleTreeNodesNotEmtpy
     * reveals the current match.
     */
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        // The root is rebuilt from the database on every press with only its first level of
        // children, so the search sees the root and its direct children.
        TreeNode rootNode = this.getRootNode();
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        // Keys are prefixed with the page id so searches in separate open pages keep separate
        // state.
        String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
        String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
        String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";
        String searchIndexCacheKey = this.getView().getPageId() + "_searchIndex";
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        // The new text is stored before the comparison, so the next press compares against it.
        pageCache.put(oldSearchTextCacheKey, searchText);
        List<TreeNode> treeNodes = this.handleReGet(oldSearchText, searchText, rootNode, pageCache, searchNodesCacheKey, matchNodesCacheKey, searchIndexCacheKey);
        if (treeNodes.isEmpty()) {
            treeNodes = this.rePutPageCache(searchText, rootNode, pageCache, searchNodesCacheKey, matchNodesCacheKey, searchIndexCacheKey);
            this.getView().showTipNotification(ResManager.loadKDString("已完成搜索,没有找到搜索项", "PermFilesEdit_4", "hrmp-hrcs-formplugin", new Object[0]));
        } else {
            this.handleTreeNodesNotEmtpy(treeNodes, pageCache, searchNodesCacheKey, searchIndexCacheKey);
        }

    }

    /**
     * Picks between reusing and rebuilding the match list; on a page's first press oldSearchText
     * is null, which counts as unchanged and reuses a match cache when one exists.
     */
    private List<TreeNode> handleReGet(String oldSearchText, String searchText, TreeNode rootNode, IPageCache pageCache, String searchNodesCacheKey, String matchNodesCacheKey, String searchIndexCacheKey) {
        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        List<TreeNode> treeNodes;
        // reuse the cached matches only while the search text is unchanged
        if ((oldSearchText == null || oldSearchText.equals(searchText)) && !StringUtils.isEmpty(matchNodesCache)) {
            // When the working list of search nodes is kept the matches are read back from their
            // JSON form, so the caller steps to the next one; otherwise an empty list is returned,
            // so the caller treats it as no hit and rebuilds the cache.
            if (StringUtils.isNotEmpty(pageCache.get(searchNodesCacheKey))) {
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else {
                treeNodes = Lists.newArrayListWithCapacity(16);
            }
        } else {
            // A changed text, or no cached matches, rebuilds all three cache entries and resets
            // the index to 0.
            treeNodes = this.rePutPageCache(searchText, rootNode, pageCache, searchNodesCacheKey, matchNodesCacheKey, searchIndexCacheKey);
        }

        return treeNodes;
    }

    /**
     * An index below the match count shows that match and advances; an index at or past the count
     * shows 'search finished' and wraps to 0. With 3 matches, presses show indices 0, 1, 2, then
     * the tip, then 0 again. With no cached index the first match is shown.
     */
    private void handleTreeNodesNotEmtpy(List<TreeNode> treeNodes, IPageCache pageCache, String searchNodesCacheKey, String searchIndexCacheKey) {
        TreeView treeView = (TreeView)this.getView().getControl("treeview");
        if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
            int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
            if (indexCache < treeNodes.size()) {
                this.reShowPageCache(treeNodes, pageCache, searchIndexCacheKey, treeView, indexCache);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("已完成搜索", "PermFilesEdit_5", "hrmp-hrcs-formplugin", new Object[0]));
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
        } else {
            this.showTreeView(treeNodes, pageCache, searchIndexCacheKey, treeView);
        }

        // The working list is rewritten on every press, keeping handleReGet on its reuse path for
        // the next press with the same text.
        pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
    }

    /**
     * Reveals the first match's parent, focuses it and fires a node click, then stores index 0;
     * checks are left untouched and the index is not advanced, so the next press shows this match
     * again.
     */
    private void showTreeView(List<TreeNode> treeNodes, IPageCache pageCache, String searchIndexCacheKey, TreeView treeView) {
        treeView.showNode(treeNodes.get(0).getParentid());
        treeView.focusNode(treeNodes.get(0));
        treeView.treeNodeClick(treeNodes.get(0).getParentid(), treeNodes.get(0).getId());
        pageCache.put(searchIndexCacheKey, String.valueOf(0));
    }

    /**
     * Collects matching nodes under rootNode, passing 16, and stores them as JSON as both the
     * match list and the working list, with the index reset to 0.
     */
    private List<TreeNode> rePutPageCache(String searchText, TreeNode rootNode, IPageCache pageCache, String searchNodesCacheKey, String matchNodesCacheKey, String searchIndexCacheKey) {
        List<TreeNode> treeNodes = rootNode.getTreeNodeListByText(new LinkedList(), searchText, 16);
        pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        pageCache.put(searchIndexCacheKey, String.valueOf(0));
        return treeNodes;
    }

    /**
     * Shows match indexCache: expands its parent, focuses it, replaces all tree checks with a
     * check on that node alone and fires a click, then stores indexCache + 1, so 1 becomes 2.
     * Because btn_add reads checked ids, the found organization can then be added directly.
     */
    private void reShowPageCache(List<TreeNode> treeNodes, IPageCache pageCache, String searchIndexCacheKey, TreeView treeView, int indexCache) {
        treeView.showNode(treeNodes.get(indexCache).getParentid());
        treeView.focusNode(treeNodes.get(indexCache));
        TreeView tree = (TreeView)this.getView().getControl("treeview");
        List<String> checkedNodeIds = tree.getTreeState().getCheckedNodeIds();
        treeView.uncheckNodes(checkedNodeIds);
        treeView.checkNode(treeNodes.get(indexCache));
        treeView.treeNodeClick(treeNodes.get(indexCache).getParentid(), treeNodes.get(indexCache).getId());
        ++indexCache;
        pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
    }
}
