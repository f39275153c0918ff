package kd.hr.hrcs.formplugin.web.perm.hradmin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.extpoint.permission.hradmi.IAdminGroupPermSubPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.servicehelper.perm.hradmin.HRAdminGroupPermHelper;

public class AdminGroupPermEdit extends HRDataBaseEdit implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener, IAdminGroupPermSubPlugin {

    private Map<String, String> appCloudInfoMap;

    private void setOrgRange(long adminGroupParentId, long adminGroupId, long level) {
        // Levels 1 and 2 have no org entry to fill.
        if (level < 3) {
            return;
        }
        // A pending org change means the entries already hold the user's edits, so they must not
        // be rebuilt.
        String orgChange = getPageCache().get("org_change");
        if (orgChange != null && HRStringUtils.equals("true", orgChange)) {
            return;
        }

        String parentOrgIdsStr = getPageCache().get("parentOrgIds");
        Map<Long, List<Long>> parentOrgMap = Maps.newHashMapWithExpectedSize(16);
        if (null == parentOrgIdsStr) {
            DynamicObject[] dynamicObjects = HRAdminGroupPermHelper.queryDataRange(adminGroupParentId);
            for(DynamicObject dynamicObject : dynamicObjects) {
                long structId = dynamicObject.getLong("struct.id");
                long adminOrgId = dynamicObject.getLong("adminorg.id");
                // Ranges are grouped by structure id. Two rows for struct 5 with orgs 11 and 12
                // give {5: [11, 12]}.
                List<Long> orgIdList = parentOrgMap.getOrDefault(structId, Lists.newArrayListWithExpectedSize(dynamicObjects.length));
                orgIdList.add(adminOrgId);
                parentOrgMap.put(structId, orgIdList);
            }
            // The parent range is queried once per page and stored as JSON under parentOrgIds.
            getPageCache().put("parentOrgIds", SerializationUtils.toJsonString(parentOrgMap));
        }
        String adminOrgIdsStr = getPageCache().get("orignAdminOrgIds");
        // The flag is set after the first fill, so the entry rows are added only once per page.
        // Without it, every call would append duplicate rows.
        if (!Boolean.TRUE.toString().equals(adminOrgIdsStr)) {

            List<DynamicObject> orgStructList = getOrgStructList();
            DynamicObject[] dynamicObjects = HRAdminGroupPermHelper.queryDataRange(adminGroupId);
            Map<Long, List<DynamicObject>> orgGroup = Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(dyn -> dyn.getLong("struct.id")));
            DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity(true).getDynamicObjectCollection("orgentry");
            // Rows are added inside beginInit/endInit and the model is marked unchanged at the
            // end. Loading existing data then does not count as a user edit.
            getModel().beginInit();
            for (DynamicObject dynamicObject : orgStructList) {
                long structId = dynamicObject.getLong("id");
                List<DynamicObject> orgList = orgGroup.get(structId);
                List<Long> parOrgIdList = parentOrgMap.get(structId);
                // At level 3 every structure gets an entry row. Deeper levels skip a structure
                // when neither this group nor its parent has orgs under it.
                if (CollectionUtils.isEmpty(orgList) && level > 3 && CollectionUtils.isEmpty(parOrgIdList)) {
                    continue;
                }
                DynamicObject row = dynamicObjectCollection.addNew();
                if (!CollectionUtils.isEmpty(orgList)) {
                    String orgIds = orgList.stream().filter(it -> null != it.get("adminorg")).map(it -> {
                        return it.getString("adminorg.id");
                    })
                            .collect(Collectors.joining(";"));
                    row.set("orgrange", orgIds);
                }
                row.set("struct", dynamicObject);

                // 获取组织名称
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_orgteamquery");
                if (org.apache.commons.collections.CollectionUtils.isEmpty(orgList)) {
                    continue;
                }
                // orgrange and orgname are both joined with ";". orgrange keeps the order of the
                // data-range rows, and orgname keeps the query's order, which may differ.
                List<Long> orgIds = orgList.stream().map(it -> it.getLong("adminorg.id")).collect(Collectors.toList());
                DynamicObjectCollection orgTeams = serviceHelper.queryOriginalCollection("name",
                        new QFilter[]{new QFilter("id", "in", orgIds)});
                String orgTeamNames = orgTeams.stream().map(it -> it.getString("name")).collect(Collectors.joining(";"));
                row.set("orgname", orgTeamNames);

                // 组织范围
                String orgIdStr = orgIds.stream().map(it -> String.valueOf(it)).collect(Collectors.joining(";"));
                row.set("orgrange", orgIdStr);
            }
            getModel().endInit();
            getPageCache().put("orignAdminOrgIds", Boolean.TRUE.toString());
            getView().updateView("orgentry");
        }
        getModel().setDataChanged(false);
    }

    private Map<String, String> queryAppDataSource(long adminGroupId) {
        Map<String, String> dataSource = new HashMap<>(16);
        HRBaseServiceHelper appRangeHelper = new HRBaseServiceHelper("perm_admingroupapp");
        DynamicObject[] objects = appRangeHelper.query("id,app", new QFilter[]{new QFilter("usergroup", "=", adminGroupId)});
        Set<String> appIds = Arrays.stream(objects).map(it -> it.getString("app")).collect(Collectors.toSet());
        HRBaseServiceHelper appHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
        DynamicObject[] appInfos = appHelper.query("id,name,bizcloud", new QFilter[]{new QFilter("id", "in", appIds)});
        for (DynamicObject app : appInfos) {
            // Keys are "cloudId|appId" and values are app names. Duplicate app rows collapse to
            // one id through the set.
            dataSource.put(app.getString("bizcloud.id") + "|" + app.getString("id"), app.getString("name"));
        }
        return dataSource;
    }

    private Map<String, List<Object>> queryBuRange(long adminGroupId) {
        // The range is cached per admin group as JSON, so later calls return the deserialized map,
        // not a fresh query.
        String buRangeStr = getPageCache().get("orignBuData" + adminGroupId);
        if (buRangeStr != null) {
            return SerializationUtils.fromJsonString(buRangeStr, Map.class);
        }
        HRBaseServiceHelper funcHelper = new HRBaseServiceHelper("hrcs_admingroupfunc");
        QFilter filter = new QFilter("admingroup.id", "=", adminGroupId);
        DynamicObject[] dys = funcHelper.query("bucafunc.id,entryentity.org", new QFilter[]{filter});
        Map<String, List<Object>> ret = new HashMap<>(dys.length);
        for (DynamicObject dy : dys) {
            String buCaId = dy.getString("bucafunc.id");
            // Only functions that have a business-unit id and at least one org are kept. A group
            // with none gives an empty map, which is cached as well.
            if (buCaId != null) {
                DynamicObjectCollection entry = dy.getDynamicObjectCollection("entryentity");
                List<Object> objects = entry.stream().filter(it -> it.get("org.id") != null)
                    .map(it -> it.get("org.id")).collect(Collectors.toList());
                if (objects.size() > 0) {
                    ret.put(buCaId, objects);
                }
            }
        }
        getPageCache().put("orignBuData" + adminGroupId, SerializationUtils.toJsonString(ret));
        return ret;
    }

    private void buildSelectedOrgTree(Long adminGroupId, String orgViewType, long level) {
        final String selTreeKey;
        final String rootNodeText;
        final String currentOrgDataCacheKey;
        final String originOrgDataCacheKey;
        final String treeNodeRootCache;
        boolean isBizTree = false;
        selTreeKey = "selectedorgtree";
        rootNodeText = getSelBizUnitRootText();
        currentOrgDataCacheKey = adminGroupId + "_current_BizDatas";
        originOrgDataCacheKey = adminGroupId + "_BizDatas";
        treeNodeRootCache = "orgTreeRightRoot";
        isBizTree = true;

        TreeView tree = this.getControl(selTreeKey);
        tree.deleteAllNodes();
        TreeNode root = new TreeNode();
        root.setParentid("");
        root.setId("-1");
        root.setIsOpened(true);
        // For a level-1 group, the right tree shows only a virtual root and no orgs; that root is
        // still cached.
        if (level == 1) {
            root.setText(getVirtualRightRootText());
            tree.addNode(root);
            this.getPageCache().put(treeNodeRootCache, SerializationUtils.toJsonString(root));
            return;
        }
        root.setText(rootNodeText);
        List<String> orgData;
        // The current key holds the working copy and the origin key the data as first loaded. Both
        // get the same list when nothing is cached yet.
        String orgDataStr = this.getPageCache().get(currentOrgDataCacheKey);
        if (StringUtils.isNotEmpty(orgDataStr)) {
            orgData = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        } else {
            orgData = queryOrgLongNumberByAdminGroupId(adminGroupId, orgViewType, false);
            this.getPageCache().put(originOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
            this.getPageCache().put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
        }
        int size = orgData.size();
        int i = 0;
        String orgId, orgName, orgLongNumber;
        String lastLongNumber = "_";
        String firstOrgNodeId = null;
        for (String data : orgData) {
            // Each row is one org joined by "_split_": [0] id, [1] name, [2] long number, [3] a
            // boolean that switches on the kdfont-faren icon. Rows with fewer than five parts are
            // skipped.
            String[] orgDataArr = data.split("_split_");
            if (orgDataArr.length < 5) {
                i++;
                continue;
            }

            orgId = orgDataArr[0];
            orgName = orgDataArr[1];
            orgLongNumber = orgDataArr[2];
            // Rows are expected in long-number order, so descendants follow their ancestor. A row
            // whose long number equals the last kept one, or starts with it plus a space, is
            // covered by that node and skipped. Only the top-most orgs become direct children of
            // the root.
            if (null == orgId || orgLongNumber.startsWith(lastLongNumber + " ") || orgLongNumber.equals(lastLongNumber)) {
                i++;
                continue;
            }

            TreeNode newNode = new TreeNode();
            newNode.setParentid("-1");
            newNode.setId(orgId);
            if (isBizTree && Boolean.parseBoolean(orgDataArr[3])) {
                newNode.setIcon("kdfont kdfont-faren");
            }
            newNode.setText(orgName);

            if (firstOrgNodeId == null) {
                firstOrgNodeId = orgId;
            }

            if (i + 1 < size) {
                String nextOrgData = orgData.get(i + 1);
                String[] orgDataArrNext = nextOrgData.split("_split_");
                if (orgDataArrNext.length < 5) {
                    continue;
                }

                String nextLongNumber = orgDataArrNext[2];
                // When the next row is a descendant, an empty child list marks the node as
                // expandable. Its real children are fetched later through queryTreeNodeChildren.
                if (nextLongNumber.startsWith(orgLongNumber + " ")) {
                    newNode.addChildren(new ArrayList<>(10));
                }
            }
            lastLongNumber = orgLongNumber;
            root.addChild(newNode);
            i++;
        }
        // With no assigned orgs, the root text tells the user the range follows the left side.
        // Levels 1 and 2 get the common text, deeper levels the selected-unit text.
        if (size == 0) {
            root.setText(level <= 2 ? getCommonRootText() : getSelBizUnitRootText());
        }
        tree.addNode(root);
        this.getPageCache().put(treeNodeRootCache, SerializationUtils.toJsonString(root));
        // The first top-level org is expanded by loading its children from the server, so the tree
        // does not open collapsed.
        if (StringUtils.isNotEmpty(firstOrgNodeId)) {
            tree.queryTreeNodeChildren("-1", firstOrgNodeId);
            tree.expand(firstOrgNodeId);
        }
    }

    private String getSelectCommonRootNodeText() {
        return ResManager.loadKDString("已分配", "AdminGroupPermEdit_0", "hrmp-hrcs-formplugin", new Object[0]);
    }

    private String getSelectAppRootNodeText() {
        return ResManager.loadKDString("已分配", "AdminGroupPermEdit_0", "hrmp-hrcs-formplugin", new Object[0]);
    }

    private String getAppRootNodeText() {
        return ResManager.loadKDString("待分配", "AdminGroupPermEdit_1", "hrmp-hrcs-formplugin", new Object[0]);
    }

    private String getSelBizUnitRootText() {
        // The "assigned" roots share resource key AdminGroupPermEdit_0, so changing that text
        // changes all of them.
        return ResManager.loadKDString("已分配", "AdminGroupPermEdit_0", "hrmp-hrcs-formplugin", new Object[0]);
    }

    private String getCommonRootText() {
        return ResManager.loadKDString("管理员范围与左侧范围一致", "AdminGroupPermEdit_3", "hrmp-hrcs-formplugin", new Object[0]);
    }

    private String getVirtualRightRootText() {
        return ResManager.loadKDString("顶级管理员范围与左侧一致", "AdminGroupPermEdit_4", "hrmp-hrcs-formplugin", new Object[0]);
    }

    private String getSelectSysRootNodeText() {
        return ResManager.loadKDString("已分配", "AdminGroupPermEdit_0", "hrmp-hrcs-formplugin", new Object[0]);
    }

    private String getSysRootNodeText() {
        return ResManager.loadKDString("待分配", "AdminGroupPermEdit_1", "hrmp-hrcs-formplugin", new Object[0]);
    }

    private String getBizUnitRootNodeText() {
        return ResManager.loadKDString("待分配", "AdminGroupPermEdit_1", "hrmp-hrcs-formplugin", new Object[0]);
    }

    private String getSearchTips() {
        return ResManager.loadKDString("查询数据大于1000条，请完善搜索关键字。", "AdminGroupPermEdit_5", "hrmp-hrcs-formplugin", new Object[0]);
    }

    private String getHRCloudText() {
        return new HRBaseServiceHelper("bos_devportal_bizcloud").queryOriginalOne("name",
                new QFilter("id", "=", "0PEIU203SX4Y")).getString("name");
    }

    private void initUnitTree(String viewType, Long adminGroupParentId, Long level) {
        // Up to level 3 the left tree offers the whole org view. Deeper groups are limited to
        // their parent's range, queried with level - 1.
        if (level <= 3) {
            initUnitTreeSuper(viewType);
        } else {
            initUnitTreeNormal(viewType, adminGroupParentId, level - 1);
        }
    }

    private void initUnitTreeNormal(String viewType, Long adminGroupParentId, Long level) {
        String currentOrgDataCacheKey;
        // View type "11" uses the business-unit cache keys; any other value uses the admin-org
        // keys.
        if ("11".equals(viewType)) {
            currentOrgDataCacheKey = adminGroupParentId + "_current_BizDatas";
        } else {
            currentOrgDataCacheKey = adminGroupParentId + "_current_AdminOrgDatas";
        }
        Long currentGroupId = adminGroupParentId;
        List<String> orgData = queryOrgLongNumberByAdminGroupId(currentGroupId, viewType, true);
        // An empty parent range falls back to the whole view. On level 1 this happens before the
        // empty list is cached.
        if (level == 1 && CollectionUtils.isEmpty(orgData)) {
            initUnitTreeSuper(viewType);
        } else {
            this.getPageCache().put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
            if (CollectionUtils.isEmpty(orgData)) {
                initUnitTreeSuper(viewType);
            } else {
                loadUnitTree(viewType, orgData);
            }
        }
    }


    private void loadUnitTree(String viewType, List<String> orgData) {
        final String treeViewKey;
        final String rootNodeText;
        final String errorMsg;
        final String rootNodeCacheKey;
        treeViewKey = "orgtree";
        rootNodeText = getBizUnitRootNodeText();
        errorMsg = ResManager.loadKDString("部分业务单元不在视图中。", "AdminGroupPermEdit_14", "hrmp-hrcs-formplugin", new Object[0]);
        rootNodeCacheKey = "orgTreeLeftRoot";
        TreeView tv = this.getControl(treeViewKey);
        tv.deleteAllNodes();
        TreeNode root = new TreeNode();
        root.setParentid("");
        root.setId("-1");
        root.setText(rootNodeText);
        root.setIsOpened(true);
        int size = orgData.size();
        int i = 0;
        String[] orgDataArr;
        String lastLongNumber = "";
        String longNumber = "";
        for (String data : orgData) {
            orgDataArr = data.split("_split_");
            if (orgDataArr.length < 5) {
                i++;
                continue;
            }
            longNumber = orgDataArr[2];
            if (StringUtils.isEmpty(longNumber)) {
                i++;
                continue;
            }
            // This is the same ancestor rule as the selected tree. lastLongNumber starts empty and
            // is only updated for kept rows, so "A" hides "A", "A 01" and "A 01 02" but not "AB".
            if (longNumber.equals(lastLongNumber) || longNumber.startsWith(lastLongNumber + " ")) {
                i++;
                continue;
            }
            lastLongNumber = longNumber;
            TreeNode childNode = new TreeNode();
            childNode.setText(orgDataArr[1]);
            childNode.setParentid("-1");
            childNode.setId(orgDataArr[0]);
            if (Boolean.parseBoolean(orgDataArr[3])) {
                childNode.setIcon("kdfont kdfont-faren");
            }
            if (i + 1 < size) {
                String[] orgDataArrNext = orgData.get(i + 1).split("_split_");
                if (orgDataArrNext.length < 5) {
                    continue;
                }
                String nextLongNumber = orgDataArrNext[2];
                // A following row with no long number aborts the whole load. All nodes were
                // already deleted, so the tree stays empty and orgTreeLeftRoot is not cached.
                if (StringUtils.isEmpty(nextLongNumber)) {
                    this.getView().showTipNotification(errorMsg, 2000);
                    return;
                }
                if (nextLongNumber.startsWith(longNumber + " ")) {
                    childNode.setChildren(new ArrayList<>(10));
                }
            }
            root.addChild(childNode);
            i++;
        }
        this.getPageCache().put(rootNodeCacheKey, SerializationUtils.toJsonString(root));
        tv.addNode(root);

        String firstNodeId = null;
        List<TreeNode> childNodes = root.getChildren();
        if (!CollectionUtils.isEmpty(childNodes)) {
            firstNodeId = childNodes.get(0).getId();
        }
        if (StringUtils.isNotEmpty(firstNodeId)) {
            tv.queryTreeNodeChildren("-1", firstNodeId);
            tv.expand(firstNodeId);
        }
    }


    private void initUnitTreeSuper(String viewType) {
        String currentOrgDataCacheKey;
        if ("11".equals(viewType)) {
            currentOrgDataCacheKey = "0_current_BizDatas";
        } else {
            currentOrgDataCacheKey = "0_current_AdminOrgDatas";
        }
        OrgTreeParam param = new OrgTreeParam();
        // viewType must be numeric; it is parsed as the org view id.
        param.setOrgViewId(Long.parseLong(viewType));
        param.setIncludeDisable(false);
        param.setIncludeFreeze(false);
        TreeNode firstOrgNode = OrgUnitServiceHelper.getTreeRootNodeById(param);

        // Without a root node in the view, the tree is left untouched and only an error is shown.
        if (firstOrgNode == null) {
            if ("11".equals(viewType)) {
                getView().showErrorNotification(ResManager.loadKDString("获取业务单元根组织失败，请确认业务单元视图是否正确。",
                    "AdminGroupPermEdit_15", "hrmp-hrcs-formplugin", new Object[0]));
            } else {
                getView().showErrorNotification(ResManager.loadKDString("获取行政组织根节点失败，请联系技术人员修复数据。",
                    "AdminGroupPermEdit_16", "hrmp-hrcs-formplugin", new Object[0]));
            }
            return;
        }
        // Group id 0 stands for the full view. The "_super" flag records that this view type was
        // loaded unrestricted.
        List<String> orgData = queryOrgLongNumberByAdminGroupId(0L, viewType, true);
        getPageCache().put(viewType + "_super", "true");
        getPageCache().put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
        loadUnitTree(viewType, orgData);
    }

    private String getCloudId(String appId) {
        String cloudInfoStr = this.appCloudInfoMap.get(appId);
        if (HRStringUtils.isNotEmpty(cloudInfoStr)) {
            // The split argument is a regex, so the bar is escaped. "c1|a1" gives "c1". An app
            // with no entry gives "".
            String[] cloudInfo = cloudInfoStr.split("\\|");
            String cloudId = cloudInfo[0];
            return cloudId;
        }
        return "";
    }
}
