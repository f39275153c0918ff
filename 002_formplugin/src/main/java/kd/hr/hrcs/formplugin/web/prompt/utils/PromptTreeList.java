/*
 * Builds a lazily loaded, three-level left tree for the "hrcs_prompt" list and turns the focused
 * node into a list filter. Below the custom root "1010", node ids carry their level as a prefix
 * before "_split_": "1_split_" for a cloud, "2_split_" for an app and "3_split_" for a business
 * object. getTreeViewCollection expands one node at a time, picking the query by that prefix, and
 * getNodeFilter reads the same prefix to filter the list. beforeShowBill also reads it, from the
 * focused node and its parent, to pre-fill a new bill. initialize must run first because several
 * paths call the tree helper it creates.
 */
package kd.hr.hrcs.formplugin.web.prompt.utils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.hr.hbp.business.servicehelper.HRAppServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRStandardTreeList;
import kd.hr.hrcs.formplugin.web.prompt.PromptLeftTreeHelper;

@ExcludeFromJacocoGeneratedReport
public class PromptTreeList extends HRStandardTreeList {
    /**
     * Created in initialize from the "treeview" control; search, getTreeViewCollection and
     * getNodeFilter call it to rebuild the whole tree.
     */
    private HRPromptTreeServiceHelper treeHelper;

    public PromptTreeList(String entityName) {
        super(entityName);
    }

    public PromptTreeList() {
        // Binds the plugin to the "hrcs_prompt" entity.
        this("hrcs_prompt");
    }

    @Override
    public void initialize() {
        super.initialize();
        TreeView treeView = getTreeView();
        // Built only after super.initialize(), since the helper needs the tree control that the
        // view already holds.
        treeHelper = new HRPromptTreeServiceHelper(treeView);
    }

    private TreeView getTreeView() {
        return this.getView().getControl("treeview");
    }

    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        // 如果searchText为空，则重新加载全树
        if (HRStringUtils.isEmpty(searchText)) {
            treeHelper.reBuildWholeTree();
        } else {
            TreeView treeView = this.getTreeView();
            // A non-empty search text replaces the tree content with the search result rather than
            // filtering the loaded nodes.
            HRPromptTreeSearchServiceHelper.reBuildTreeBySearchKey(treeView, searchText);
        }
        // Pushes the rebuilt tree to the client; without it both branches change only server-side
        // state.
        this.getView().updateView("treeview");
    }

    /**
     * 创建树节点对象
     */
    protected DynamicObject genTreeDyo() {
        // The type is created in memory with dbIgnore set, so these node objects are never
        // persisted. String fields default to "" and isleaf defaults to false.
        MainEntityType rootDyoEntityType = new MainEntityType();
        rootDyoEntityType.setName("treeDyo");
        rootDyoEntityType.setDbIgnore(true);
        rootDyoEntityType.registerSimpleProperty(new DynamicSimpleProperty("id", String.class, ""));
        rootDyoEntityType.registerSimpleProperty(new DynamicSimpleProperty("name", String.class, ""));
        rootDyoEntityType.registerSimpleProperty(new DynamicSimpleProperty("longnumber", String.class, ""));
        rootDyoEntityType.registerSimpleProperty(new DynamicSimpleProperty("parent", String.class, ""));
        rootDyoEntityType.registerSimpleProperty(new DynamicSimpleProperty("isleaf", Boolean.class, Boolean.FALSE));
        return rootDyoEntityType.createInstance();
    }

    protected DynamicObject getRootDynamicObject() {
        DynamicObject treeRootDyo = this.genTreeDyo();
        // "1010" is the id getTreeViewCollection checks to expand the custom root, so the two must
        // stay equal.
        treeRootDyo.set("id", "1010");
        treeRootDyo.set("name", ResManager.loadKDString("全部", "TreeUtils_0", "hrmp-hrcs-formplugin", new Object[0]));
        treeRootDyo.set("longnumber", "1010");
        return treeRootDyo;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent itemClick) {
        super.beforeItemClick(itemClick);
        final TreeView tv = this.getControl("treeview");
        String itemKey = itemClick.getItemKey();
        // For the "tblnew" button, the focused node id is stored in the page cache under "nodeId"
        // before the click proceeds.
        if (HRStringUtils.equals("tblnew", itemKey)) {
            String focusNodeId = tv.getTreeState().getFocusNodeId();
            this.getView().getPageCache().put("nodeId", focusNodeId);
        }
    }

    protected DynamicObjectCollection getTreeViewCollection(String entityName, String parentId) {

        if (HRStringUtils.equals(parentId, "1010")) { //自定义全树根节点
            return getBizCloudNode(parentId);
        }

        // Any parent id other than "1010" must contain "_split_", or index 1 does not exist. For
        // "2_split_X" the prefix is "2" and parentTrueId is "X".
        String nodeIdPrefix = parentId.split("_split_")[0];
        String parentTrueId = parentId.split("_split_")[1];
        DynamicObjectCollection nodes = new DynamicObjectCollection();

        if (HRStringUtils.equals("1", nodeIdPrefix)) {
            // 在云下面构建树
            Set<String> appIdSet = filterLeftCloud(parentTrueId);
            String localeId = RequestContext.get().getLang().name();
            nodes.addAll(getCloudTreeNodes(parentId, localeId, appIdSet));
        } else if (HRStringUtils.equals("2", nodeIdPrefix)) {
            // 在应用下面构建树
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
            QFilter filter = new QFilter("id", QCP.equals, parentTrueId);
            boolean exists = serviceHelper.isExists(filter);
            if (!exists) {
                // The app no longer exists, so the whole tree is rebuilt and an empty collection
                // is returned for this node.
                treeHelper.reBuildWholeTree();
            } else {
                Set<String> entityIdSet = filterLeftApp(parentTrueId);
                if (!CollectionUtils.isEmpty(entityIdSet)) {
                    nodes.addAll(getAppTreeNode(parentId, entityIdSet));
                }
            }
        }
        // Prefix "3" and any other prefix fall through here and return no children, which matches
        // object nodes being created as leaves.
        return nodes;
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent evt) {
        super.beforeShowBill(evt);
        TreeView tv = this.getControl("treeview");
        Map<String, Object> map = tv.getTreeState().getFocusNode();
        BillShowParameter bsp = evt.getParameter();
        // Only a new bill is pre-filled. Editing or viewing an existing one leaves the parameters
        // alone.
        if (bsp.getStatus().equals(OperationStatus.ADDNEW)) {
            //非根节点 新增简档
            if (map != null && map.get("id") != null && "3".equals(String.valueOf(map.get("id")).split("_split_")[0])) {
                String entityId = String.valueOf(map.get("id")).split("_split_")[1];
                // The parent of an object node is its app node. For example, a focus node
                // "3_split_E" under parent "2_split_A" gives entityId "E" and appId "A".
                String appId = String.valueOf(map.get("parentid")).split("_split_")[1];
                if (bsp.getCustomParams() == null) {
                    bsp.setCustomParams(Collections.emptyMap());
                }
                Map<String, String> entityInfoMap = PromptLeftTreeHelper.getBizObjectById(entityId);
                bsp.setCustomParam("fsp_custom_param_appId", appId);
                bsp.setCustomParam("fsp_custom_param_entitynum", entityInfoMap.get("number"));
            }
        }
    }

    /**
     * Each app becomes a non-leaf node with id "2_split_" plus the app id. Node order follows the
     * set's iteration order.
     */
    private DynamicObjectCollection getCloudTreeNodes(String parentId, final String localeId, Set<String> appIdSet) {
        DynamicObjectCollection treeDyoColl = new DynamicObjectCollection();
        for (String appId : appIdSet) {
            DynamicObject treeRootDyo = this.genTreeDyo();
            String id = "2_split_" + appId;
            // The app name is taken from the metadata cache in the language of the current
            // request.
            String name = AppMetadataCache.getAppInfo(appId).getName().get(localeId);
            treeRootDyo.set("id", id);
            treeRootDyo.set("name", name);
            treeRootDyo.set("parent", parentId);
            treeRootDyo.set("isleaf", Boolean.FALSE);
            treeDyoColl.add(treeRootDyo);
        }
        return treeDyoColl;
    }

    private DynamicObjectCollection getAppTreeNode(String parentId, Set<String> entityIdSet) {
        DynamicObjectCollection treeDyoColl = new DynamicObjectCollection();
        // This check is repeated here even though the caller already checks for an empty set.
        if (CollectionUtils.isEmpty(entityIdSet)) {
            return treeDyoColl;
        }
        Map<String, String> bizObjectMap = PromptLeftTreeHelper.getBizObjectName(entityIdSet);
        for (Map.Entry<String, String> bizObjectEntry : bizObjectMap.entrySet()) {
            DynamicObject treeRootDyo = this.genTreeDyo();
            // Object nodes use the map key as id and the map value as the display name. They are
            // marked as leaves, so they are not expanded further.
            String id = "3_split_" + bizObjectEntry.getKey();
            String name = bizObjectEntry.getValue();
            treeRootDyo.set("id", id);
            treeRootDyo.set("name", name);
            treeRootDyo.set("parent", parentId);
            treeRootDyo.set("isleaf", Boolean.TRUE);
            treeDyoColl.add(treeRootDyo);
        }
        return treeDyoColl;
    }

    /**
     * Cloud ids are copied unchanged from the helper's maps. Their prefix is what
     * getTreeViewCollection later reads when one of them is expanded.
     */
    private DynamicObjectCollection getBizCloudNode(String parentId) {
        List<Map<String, String>> bizCloudList = PromptLeftTreeHelper.getBizCloud();
        DynamicObjectCollection treeDyoColl = new DynamicObjectCollection();
        for (Map<String, String> bizCloudNode : bizCloudList) {
            DynamicObject treeRootDyo = this.genTreeDyo();
            String id = bizCloudNode.get("id");
            String name = bizCloudNode.get("name");
            treeRootDyo.set("id", id);
            treeRootDyo.set("name", name);
            treeRootDyo.set("parent", parentId);
            treeRootDyo.set("isleaf", Boolean.FALSE);
            treeDyoColl.add(treeRootDyo);
        }
        return treeDyoColl;
    }

    /**
     * 获得指定云下面的人力云下面的应用id列表
     * <p>
     * 获取到的应用id列表为用于构建树的应用了。
     */
    private Set<String> filterLeftCloud(String parentTrueId) {
        // 获得人力云下面的应用id
        List<String> appIdList = HRAppServiceHelper.getSortedHRAppIds();

        // All three filters in the array must hold together. The or-clause on filter1 keeps an app
        // either when it is an HR app itself or when its master is one.
        QFilter filter = new QFilter("bizcloud", QCP.equals, parentTrueId); // 父云下面
        QFilter filter1 = new QFilter("id", QCP.in, appIdList); // 主应用为人力云
        filter1.or(new QFilter("masterid", QCP.in, appIdList)); // or 插件为人力云
        // Only apps whose deploystatus is "2" are kept.
        QFilter filter2 = new QFilter("deploystatus", QCP.equals, "2");
        QFilter[] qFilters = {filter, filter1, filter2};

        // 黑名单过滤
        qFilters = RunModeServiceHelper.getAppIdBlacklistFilters(qFilters, "id");

        Map<String, String[]> extMap = Maps.newHashMapWithExpectedSize(16);
        Set<String> appIdSet = Sets.newHashSetWithExpectedSize(16);

        // Only id, masterid and inheritpath are loaded. The result is sorted by sequence before
        // being passed to the helper.
        DynamicObject[] results = BusinessDataServiceHelper.load("bos_devportal_bizapp",
                "id,masterid,inheritpath", qFilters, "sequence");

        for (DynamicObject result : results) {
            String id = result.getString("id");
            String masterId = result.getString("masterid");
            String inheritPath = result.getString("inheritpath");
            // The helper fills appIdSet and extMap from each row's id, masterid and inheritpath.
            HRPromptTreeSearchServiceHelper.addAppIdByTree(id, masterId, inheritPath, appIdSet, extMap);
        }
        // Ids that are keys in extMap are replaced by the first element of their mapped array. For
        // example, an entry "a" -> ["b"] removes "a" and adds "b".
        appIdSet.removeAll(extMap.keySet());
        extMap.forEach((key, value) -> appIdSet.add(value[0]));

        return appIdSet;
    }

    /**
     * 获得指定应用下面的业务对象列表
     */
    private Set<String> filterLeftApp(String parentTrueId) {
        // 应用+应用的插件应用id
        List<String> allExtAppId = PromptLeftTreeHelper.getAllExtAppId(parentTrueId);
        // The app itself is added to its extension app ids, so objects from the base app and its
        // extension apps are all listed.
        allExtAppId.add(parentTrueId);
        QFilter[] qfArr = {
                new QFilter("bizapp", QCP.in, allExtAppId)
        };
        // 黑名单过滤
        qfArr = RunModeServiceHelper.getEntityIdBlacklistFilters(qfArr, "form");

        // This collects the form ids of every unit-form relation belonging to those apps, after
        // entity blacklist filtering.
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_devportal_unitrelform",
                "form", qfArr);
        int loadSize = load.length;
        Set<String> idSet = Sets.newHashSetWithExpectedSize(loadSize);
        for (DynamicObject dynamicObject : load) {
            idSet.add(dynamicObject.getString("form"));
        }

        // Only form ids that also appear as dentityid in the entity info table survive. Forms
        // without an entity info row are dropped.
        QFilter[] qFilters = {new QFilter("dentityid", "in", idSet)};
        DynamicObject[] entityArr =
                BusinessDataServiceHelper.load("bos_entityinfo", "id,modeltype,dentityid", qFilters);
        // The set is reused for the result. The filter built from it has already been used by load
        // before it is cleared.
        idSet.clear();
        for (DynamicObject dynamicObject : entityArr) {
            idSet.add(dynamicObject.getString("dentityid"));
        }
        return idSet;
    }

    protected QFilter getNodeFilter(String nodeId) {

        // The node id must have the "_split_" form. The root "1010" would fail at index 1.
        String[] split = nodeId.split("_split_");
        String nodeLevel = split[0];
        String id = split[1];

        QFilter filter = null;
        switch (nodeLevel) {
            case "3":
                // 业务对象id
                filter = new QFilter("businessobject.dentityid", QCP.equals, id);
                break;
            // For an app node, the filter covers the whole family of its master app: the master
            // itself and every app sharing that master.
            case "2":
                // 此处的id为应用id，需要特殊处理，因为有插件关系
                Set<String> appIdSet = Sets.newHashSetWithExpectedSize(64);
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
                QFilter qFilter = new QFilter("id", QCP.equals, id);
                DynamicObject result = serviceHelper.queryOne("id,masterid", new QFilter[]{qFilter});
                if (result == null) {
                    // The app is gone, so the tree is rebuilt and appIdSet stays empty, which
                    // gives an "in" filter over no ids.
                    treeHelper.reBuildWholeTree();
                } else {
                    String masterId = result.getString("masterid");
                    if (!StringUtils.isEmpty(masterId)) {
                        QFilter qFilter2 = new QFilter("masterid", QCP.equals, masterId);
                        qFilter2.or(new QFilter("id", QCP.equals, masterId));
                        DynamicObject[] results = serviceHelper.query(new QFilter[]{qFilter2});
                        for (DynamicObject dynamicObject : results) {
                            appIdSet.add(dynamicObject.getString("id"));
                        }
                    } else {
                        // An app without a master filters only on its own id.
                        appIdSet.add(id);
                    }
                }
                filter = new QFilter("app", QCP.in, appIdSet);

                break;
            case "1":
                // 云id
                filter = new QFilter("cloud", QCP.equals, id);
        }
        // A prefix other than "1", "2" or "3" returns null.
        return filter;
    }
}
