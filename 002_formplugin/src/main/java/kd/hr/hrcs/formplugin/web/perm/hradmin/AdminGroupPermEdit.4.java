package kd.hr.hrcs.formplugin.web.perm.hradmin;

import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.formplugin.bean.AdminGroupSysSearchBean;
import kd.bos.permission.formplugin.plugin.AdminGroupPermPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.extpoint.permission.hradmi.IAdminGroupPermSubPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * Builds the admin group's function-permission trees: a right tree of the group's own permissions
 * and a left tree of what can be assigned. Both are cached in the page cache, so a rebuild happens
 * only when the cached root is absent.
 */
public class AdminGroupPermEdit  extends HRDataBaseEdit implements TreeNodeQueryListener
        , TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener,
        IAdminGroupPermSubPlugin {
    private static final Log logger = LogFactory.getLog(AdminGroupPermPlugin.class);

    private Map<String, String> sysNodeNameMap;
    private Map<String, String> appIdNameMap;
    /**
     * 实体对应的名称
     */
    private Map<String, String> entityNumNameMap;
    /**
     * An app id in this set is placed under hrCloudNode instead of the general cloud node.
     */
    private Set<String> HRapp;
    /**
     * The value is split on "|"; index 0 is read as the cloud id and index 2 as the cloud name, so
     * a value needs at least three parts.
     */
    private Map<String , String> appCloudInfoMap;
    /**
     * This holds keys of the form "entity_permitem". It is loaded once per plugin instance and
     * reused while it is non-empty.
     */
    private Set<String> allEntityFuncPerms = Sets.newHashSetWithExpectedSize(16);
    /**
     * A permission record is shown only if the cloud id of its app is in this set; all others are
     * skipped.
     */
    private Set<String> cloudSet = Sets.newHashSetWithExpectedSize(16);

    private void initSysRightTree(Long adminGroupId, Long level) {
        TreeView sysTvRight = this.getControl("selectedsystree");
        sysTvRight.deleteAllNodes();
        TreeNode rootNode;
        IPageCache pageCache = getPageCache();
        // A cached root is restored as it is. Data loaded after the first build is not shown until
        // this key is removed.
        String rootNodeStr = pageCache.get("sysTreeRightRoot");
        if (StringUtils.isNotEmpty(rootNodeStr)) {
            rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
            sysTvRight.addNode(rootNode);
            return;
        }
        if (level <= 1L) {
            rootNode = getVirtualRightRootNode();
        } else {

            Map<String, String> dataSource = new HashMap<>(100);
            String entityNum = "";
            String lastAppEnt = "";
            String lastEntityNum = "";
            List<String> entityPermItems = new ArrayList<>(10);
            Set<String> groupPerm = new HashSet<>(16);
            DynamicObject[] adminGroupPerm = null;
            // The sort by app and entity keeps each app|entity pair's rows together. The grouping
            // below depends on that and writes one entry per run.
            adminGroupPerm = BusinessDataServiceHelper.load("perm_admingroupfunperm",
                    "app, entitynum, permitem", new QFilter[]{new QFilter("usergroup", "=", adminGroupId)}, "app, entitynum");
            if (adminGroupPerm.length > 0) {
                if (CollectionUtils.isEmpty(allEntityFuncPerms)) {
                    HRBaseServiceHelper functionPermHelper = new HRBaseServiceHelper("perm_functionperm");
                    DynamicObjectCollection funcPermDynaColl = functionPermHelper.queryOriginalCollection(
                            "entitytype.id,permitem.id", null);
                    allEntityFuncPerms = funcPermDynaColl.stream().map(dyna -> dyna.getString("entitytype.id") + "_" + dyna.getString("permitem.id")).collect(Collectors.toSet());
                }
                for (DynamicObject perm : adminGroupPerm) {
                    String appId = perm.getString("app.id");
                    entityNum = perm.getString("entitynum.number");
                    String permitemId = perm.getString("permitem.id");
                    if (cloudSet.contains(getCloudId(appId))) {

                        // This flushes the previous group when the app|entity pair changes. For
                        // rows a|e1|p1, a|e1|p2, a|e2|p3, dataSource gets "a|e1" with [p1, p2] and
                        // "a|e2" with [p3].
                        if (!lastAppEnt.equals(appId + "|" + entityNum)) {
                            if (!CollectionUtils.isEmpty(entityPermItems)) {
                                AdminGroupSysSearchBean bean =
                                        new AdminGroupSysSearchBean(lastAppEnt, this.sysNodeNameMap.get(lastEntityNum), entityPermItems);
                                // The bean is serialized before the list is cleared, so the JSON
                                // keeps the items.
                                dataSource.put(lastAppEnt, SerializationUtils.toJsonString(bean));
                                entityPermItems.clear();
                            }


                            lastAppEnt = appId + "|" + entityNum;
                            lastEntityNum = entityNum;
                        }


                        entityPermItems.add(permitemId);
                        String permKey = appId + "|" + entityNum + "|" + permitemId;
                        groupPerm.add(permKey);
                    }
                }
                // The last group is never followed by a change of key, so it is flushed here.
                if (!CollectionUtils.isEmpty(entityPermItems)) {
                    AdminGroupSysSearchBean bean =
                            new AdminGroupSysSearchBean(lastAppEnt, this.sysNodeNameMap.get(lastEntityNum), entityPermItems);
                    dataSource.put(lastAppEnt, SerializationUtils.toJsonString(bean));

                }
                rootNode = getSelectPermRootNode(sysTvRight, groupPerm, this.getSelectSysRootNodeText(), false);

            } else {
                rootNode = getCommonRightRootNode(level);
            }
            this.getPageCache().put("sysRightSource", SerializationUtils.toJsonString(dataSource));
            // Both keys start from the same set when the tree is first built.
            this.getPageCache().put("Current_SysData", SerializationUtils.toJsonString(groupPerm));
            this.getPageCache().put("Origin_SysData", SerializationUtils.toJsonString(groupPerm));
        }
        // This also runs for a root restored from cache, but that path has already returned.
        rootNode.setIsOpened(true);
        sysTvRight.addNode(rootNode);
        this.getView().getPageCache().put("sysTreeRightRoot", SerializationUtils.toJsonString(rootNode));
    }

    private TreeNode getCommonRightRootNode(long level) {


        return new TreeNode("", "-1", level > 2L ? this.getSelectCommonRootNodeText() : this.getCommonRootText(), false);
    }

    private TreeNode getVirtualRightRootNode() {


        return new TreeNode("", "-1", this.getVirtualRightRootText(), false);
    }

    private void initSysLeftTree(Long adminGroupId, Long level) {

        TreeView tv = this.getControl("systree");
        tv.deleteAllNodes();
        IPageCache pageCache = getPageCache();
        String rootNodeStr = pageCache.get("sysTreeLeftRoot");
        if (StringUtils.isNotEmpty(rootNodeStr)) {
            TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
            tv.addNode(rootNode);
            return;
        }
        String langStr = RequestContext.get().getLang().name();

        DynamicObject adminGroup = (DynamicObject) this.getModel().getValue("parentgroupid");
        long adminScheme = 0L;
        long adminType = 0L;
        if (Objects.isNull(adminGroup)) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("perm_adminscheme");
            DynamicObject[] dys = helper.queryOriginalArray("entryentity.admintype, id", new QFilter[]{
                    new QFilter("enable", "=", "1")
            });
            // Only the first enabled scheme is used. If none exists, scheme and type stay 0.
            DynamicObject dy = (dys != null && dys.length > 0) ? dys[0] : null;
            if (Objects.nonNull(dy)) {
                adminScheme = dy.getLong("id");
                adminType = dy.getLong("entryentity.admintype");
            }
        } else {

            adminScheme = adminGroup.getLong("adminscheme.id");
            adminType = adminGroup.getLong("admintype.id");
        }


        // Levels up to 2 build the full tree. Deeper levels offer only what the parent group
        // holds.
        if (level <= 2L) {

            this.initSysLeftTreeSuper(tv, adminScheme, adminType, langStr);

        } else {
            this.initSysLeftTreeNormal(tv);
        }

    }

    private void initSysLeftTreeNormal(TreeView tv) {

        long parent = -1L;
        DynamicObject[] adminGroupPerm = null;
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Precondition: parentgroupid must be set here, or this line throws.
        parent = dataEntity.getDynamicObject("parentgroupid").getLong("id");
        adminGroupPerm = BusinessDataServiceHelper.load("perm_admingroupfunperm", "app, entitynum, permitem", new QFilter[]{new QFilter("usergroup", "=", parent)}, "app, entitynum");
        Map<String, String> dataSource = new HashMap<>(adminGroupPerm.length);
        String entityName = "";
        String lastAppEnt = "";
        String lastEntityName = "";
        List<String> entityPermItems = new ArrayList<>(10);
        Set<String> groupPerm = new HashSet<>(16);
        if (CollectionUtils.isEmpty(allEntityFuncPerms)) {
            HRBaseServiceHelper functionPermHelper = new HRBaseServiceHelper("perm_functionperm");
            DynamicObjectCollection funcPermDynaColl = functionPermHelper.queryOriginalCollection("entitytype.id,permitem.id", null);
            allEntityFuncPerms = funcPermDynaColl.stream().map(dyna -> dyna.getString("entitytype.id") + "_" + dyna.getString("permitem.id")).collect(Collectors.toSet());
        }
        for (DynamicObject perm : adminGroupPerm) {
            String appId = perm.getString("app.id");
            if (!cloudSet.contains(getCloudId(appId))) {
                continue;
            }
            String appName = appIdNameMap.get(appId);
            if (StringUtils.isEmpty(appName)) {
                appName = perm.getString("app.name");
            }
            String entityNum = perm.getString("entitynum.number");
            entityName = entityNumNameMap.get(entityNum);
            if (StringUtils.isEmpty(entityName)) {
                // Fallback order for the name: the cached map, then the record's entity name, then
                // the entity number itself.
                entityName = StringUtils.isEmpty(perm.getString("entitynum.name")) ? entityNum : perm.getString("entitynum.name");
            }
            String permitemId = perm.getString("permitem.id");
            String permitemName = perm.getString("permitem.name");
            // 提前缓存数据

            if (HRStringUtils.isNotEmpty(appId)) {
                // putIfAbsent keeps the first name seen for an id, so later records cannot rename
                // a node.
                sysNodeNameMap.putIfAbsent(appId, appName);

            }
            if (HRStringUtils.isNotEmpty(entityNum)) {
                sysNodeNameMap.putIfAbsent(entityNum, entityName);
            }
            if (HRStringUtils.isNotEmpty(permitemId)) {
                sysNodeNameMap.putIfAbsent(permitemId, permitemName);
            }
            // only permission items registered as function permissions of the entity are kept
            if (allEntityFuncPerms.contains(entityNum + "_" + permitemId)) {
                if (!lastAppEnt.equals(appId + "|" + entityNum)) {
                    if (!CollectionUtils.isEmpty(entityPermItems)) {
                        AdminGroupSysSearchBean adminGroupSysSearchBean = new AdminGroupSysSearchBean(lastAppEnt, lastEntityName, entityPermItems);
                        dataSource.put(lastAppEnt, SerializationUtils.toJsonString(adminGroupSysSearchBean));
                        entityPermItems.clear();
                    }
                    lastAppEnt = appId + "|" + entityNum;
                    lastEntityName = entityName;
                }
                entityPermItems.add(permitemId);
                String permKey = appId + "|" + entityNum + "|" + permitemId;
                groupPerm.add(permKey);
            }
        }
        if (!CollectionUtils.isEmpty(entityPermItems)) {
            AdminGroupSysSearchBean adminGroupSysSearchBean = new AdminGroupSysSearchBean(lastAppEnt, lastEntityName, entityPermItems);
            dataSource.put(lastAppEnt, SerializationUtils.toJsonString(adminGroupSysSearchBean));
        }
        logger.info("AdminGroupPermEdit.initSysLeftTreeNormal sysLeftSource:{}", dataSource.toString());
        logger.info("AdminGroupPermEdit.initSysLeftTreeNormal sysNodeNameMap:{}", this.sysNodeNameMap.toString());
        this.getPageCache().put("sysLeftSource", SerializationUtils.toJsonString(dataSource));
        // getSelectPermRootNode reads names from sysNodeNameMap, so the map is filled before the
        // tree is built.
        this.getPageCache().put("sysNodeNameMap", SerializationUtils.toJsonString(this.sysNodeNameMap));
        TreeNode rootNode = getSelectPermRootNode(tv, groupPerm, this.getSysRootNodeText(), false);
        this.getPageCache().put("sysTreeLeftRoot", SerializationUtils.toJsonString(rootNode));

    }
    /**
     * Builds a root → cloud → app → entity → permission item tree from keys of the form
     * "app|entity|permitem". Each key must split into at least three parts, so ids must not
     * contain "|".
     */
    private TreeNode getSelectPermRootNode(TreeView tv, Set<String> adminGroupPerm, String rootName, boolean searchMode) {

        TreeNode rootNode = new TreeNode("", "-1", rootName, true);
        rootNode.setIsOpened(true);
        tv.addNode(rootNode);
        boolean isAddHR = false;
        TreeNode cloudNode = new TreeNode("-1", "cloud#" + "83bfebc800000bac", this.getSysCloudName(), true);
        cloudNode.setIsOpened(true);
        TreeNode hrCloudNode = new TreeNode("-1", "cloud#" + "0PEIU203SX4Y", this.getHRCloudText(), true);
        hrCloudNode.setIsOpened(true);
        Set<Object> appIds = new HashSet<>(16);
        Set<Object> entityIds = new HashSet<>(16);
        Set<String> cloudIds = new HashSet<>(16);
        List<String> adminGroupPermList = new ArrayList<>(adminGroupPerm);
        // The natural sort gives a stable node order between builds.
        adminGroupPermList.sort(Comparator.naturalOrder());
        for (String perm : adminGroupPermList) {
            String[] ids = perm.split("\\|");
            String appId = ids[0];
            String appName = sysNodeNameMap.get(appId);
            String entityId = ids[1];
            String entityName = sysNodeNameMap.get(entityId);
            String permitemId = ids[2];
            String permitemName = sysNodeNameMap.get(permitemId);
            if (!cloudSet.contains(getCloudId(appId))) {
                continue;
            }
            
            if (HRStringUtils.isEmpty(entityName)) {
                entityName = entityNumNameMap.get(entityId);
            }
            // A key with any missing name gets no node at all, not even a node with a blank label.
            if (HRStringUtils.isEmpty(appName) || HRStringUtils.isEmpty(permitemName) || HRStringUtils.isEmpty(entityName)){
                continue;
            }
            String cloudInfoStr = appCloudInfoMap.get(appId);
            if (HRStringUtils.isNotEmpty(cloudInfoStr)) {
                String[] cloudInfo = cloudInfoStr.split("\\|");
                String cloudId = cloudInfo[0];

                // A non-HR cloud seen before is reused and a new one is created. For the id used
                // by hrCloudNode, cloudNode is left unchanged. When the app has no cloud info,
                // cloudNode keeps whatever the previous key set.
                if (cloudIds.contains(cloudId) && !"0PEIU203SX4Y".equals(cloudId)) {
                    cloudNode = rootNode.getTreeNode("cloud#" + cloudId, 100);
                } else if (!"0PEIU203SX4Y".equals(cloudId)) {
                    cloudIds.add(cloudId);
                    String cloudName = cloudInfo[2];
                    cloudNode = new TreeNode("-1", "cloud#" + cloudId, cloudName, true);
                    cloudNode.setIsOpened(true);
                    rootNode.addChild(cloudNode);
                }
            }
            TreeNode appNode;
            if (appIds.contains(appId)) {
                if (HRapp.contains(appId)) {
                    isAddHR = true;
                }
                // The app node was created by an earlier key, so it is looked up under the same
                // parent getCloudNode picks. The search depth is 100.
                appNode = getCloudNode(appId, cloudNode, hrCloudNode).getTreeNode("app#" + appId, 100);
            } else {
                if (HRapp.contains(appId)) {
                    isAddHR = true;
                }
                appIds.add(appId);
                appNode = new TreeNode("cloud#" + getCloudNodeId(appId), "app#" + appId, appName, true);
                if (searchMode) {
                    appNode.setIsOpened(true);
                }

                getCloudNode(appId, cloudNode, hrCloudNode).addChild(appNode);
            }
            TreeNode entityNode;
            // Entity ids are scoped by app, so one entity under two apps gets two separate nodes.
            if (entityIds.contains(entityId + "@" + appId)) {
                entityNode = appNode.getTreeNode("entity#" + entityId + "@" + appId, 100);
            } else {
                entityIds.add(entityId + "@" + appId);
                entityNode = new TreeNode("app#" + appId, "entity#" + entityId + "@" + appId, entityName, true);
                appNode.addChild(entityNode);
            }
            TreeNode permItemNode =
                    new TreeNode("entity#" + entityId + "@" + appId, "permitem#" + permitemId + "@" + entityId + "|" + appId, permitemName);
            entityNode.addChild(permItemNode);
        }
        // The HR cloud node is added only if some app went under it, and after all other clouds,
        // so it always comes last.
        if (isAddHR) {
            rootNode.addChild(hrCloudNode);
        }
        return rootNode;
    }

    private TreeNode getCloudNode(String appId, TreeNode cloudNode, TreeNode hrCloudNode) {
        if (HRapp.contains(appId)) {
            return hrCloudNode;
        }
        return cloudNode;
    }

    private String getCloudNodeId(String appId) {
        if (HRapp.contains(appId)) {
            return "0PEIU203SX4Y";
        }
        return "83bfebc800000bac";
    }

}
