/*
 * Builds the function-permission tree for a TreeView with four levels (cloud, app, entity,
 * permission item), expanding one level at a time, and rebuilds it as a flat result when searching
 * entities by name. Each level comes from joining DataSets: app-to-form links, entities that own
 * function permissions, and the cloud/app rows. These are narrowed by the current user's HR
 * admin-group app range, the run-mode blacklists and the forbidden lists. initTree, through
 * addCloudNode, writes forbidden-entity, forbidden-permission and related-permission data into the
 * page cache, and later expansions and searches read it back, so it must run before them. Each
 * node id carries its level suffix and the ids needed to load its children, and
 * queryTreeNodeChildren parses those ids to choose the next loader.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRCloudServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.RoleManageService;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.PermRelateServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.PermFormCommonUtil;
import kd.hr.hrcs.common.constants.perm.PermTreeLevel;

import org.apache.commons.collections.MapUtils;

/**
 * 功能权限全部项的树帮助类
 * 可按名称搜索功能权限的全部项
 */
public class AllFuncPermTreeUtil implements TreeNodeQueryListener {
    /**
     * Each DataSet query is named by a per-method prefix plus one of these suffixes. The
     * column-alias constants below must match the aliases written into the SQL strings, because
     * the joins, selects and filters refer to columns by these names.
     */
    private static final String BIZ_UNIT_REL_FORM_DS = "bizUnitRelFormDS";
    private static final String BIZ_OBJ_APP_DS = "bizObjAppDS";
    private static final String ENTITY_DESIGN_DS = "entityDesignDS";
    private static final String ENTAPP_ENTNUM = "entapp_entnum";
    private static final String ENT_NUM = "ent_num";
    private static final String ENTAPP_APPID = "entapp_appid";
    private static final String ENT_ID = "ent_id";
    private static final String FUNC_PERM_DS = "funcPermDS";
    private static final String FUNCPERM_ENTID = "funcperm_entid";
    private static final String BURF_FORMID = "burf_formid";
    private static final String BURF_APPID = "burf_appid";
    private static final String ENT_DS = "entDS";
    private static final String ENTD_ID = "entd_id";
    private static final String ENTD_NUM = "entd_num";
    private static final String CLOUD_APP_DS = "cloudAppDS";
    private static final String APP_ID = "app_id";
    private static final String CLOUD_ID = "cloud_id";
    private static final String APP_NUM = "app_num";
    private static final String CLOUD_NAME = "cloud_name";
    private static final String PERMITEML_ID = "permiteml_id";
    private static final String PERMITEM_NUM = "permitem_num";
    private static final String FUNCPERM_ID = "funcperm_id";
    private static final String PERMITEML_NAME = "permiteml_name";
    /**
     * Page-cache keys written by buildForBid. forBidApps holds a JSON list of app ids.
     * forBidAppEntity maps an app id to entity numbers. entityPerm maps an entity number to
     * permission item ids. appEntityPerm maps app id, then entity number, to item ids.
     */
    public static final String FOR_BID_APPS = "forBidApps";
    public static final String FOR_BID_APP_ENTITY = "forBidAppEntity";
    public static final String FOR_ENTITY_PERM = "entityPerm";
    public static final String FOR_APP_ENTITY_PERM = "appEntityPerm";
    private static final Log LOGGER = LogFactory.getLog(AllFuncPermTreeUtil.class);

    /**
     * The root has no parent id, and its suffix matches none of the level suffixes, so
     * queryTreeNodeChildren does nothing for it.
     */
    public static final String ID_ROOTNODE = "root#FIRST"; // 根节点ID
    // 树节点id后面拼接一段字符串用于描述节点层级
    public static final String NODESUFFIX_FIRST = "#" + PermTreeLevel.FIRST;
    /**
     * Node ids by level: cloud "<cloudId>#cloud", app "<appId>#app", entity
     * "<entityId>|<entityNum>@<appId>#entity", and permission item
     * "<funcPermId>|<permItemId>@<appId>#permItem". The static id parsers and
     * queryTreeNodeChildren depend on the '|', '@' and '#' separators staying in this order.
     */
    public static final String NODESUFFIX_CLOUD = "#cloud";
    public static final String NODESUFFIX_APP = "#app";
    public static final String NODESUFFIX_ENTITY = "#entity";
    public static final String NODESUFFIX_PERMITEM = "#permItem";

    private static final String FLAG_HASLOADEDFROMCACHE = "flag_hasLoadedFromCache";

    // 显示、不显示的表单编号缓存key
    private static final String CACHE_SHOW_FORMNUMS = "cache_show_formnums";
    private static final String CACHE_NOTSHOW_FORMNUMS = "cache_notshow_formnums";
    /**
     * Industry entity that getIndustryInfo reads, so that app names can get an industry suffix.
     */
    private static final String INDUSTRY = "bos_devp_industry";

    private TreeView treeView = null;
    private String appNum = null;
    private String dimension = null;

    /**
     * Wraps the view's page cache. It is set only when the constructor gets a TreeView, and all
     * the forbidden lists, related permissions and app filters go through it.
     */
    private PermPageCacheUtil permPageCacheUtil = null;

    /**
     * Ordered HR permission cloud ids, filled in the constructor. setDataToRootNode follows this
     * order for the cloud nodes and leaves out any cloud that is not listed here.
     */
    private List<String> cloudIds = new ArrayList<>(16);
    /**
     * Maps an app id to the permission configuration that is copied into a set and passed to
     * PermRelateServiceHelper.hasAssignablePerm for each entity under that app.
     */
    private Map<String, Set<String>> allPermConfig = new HashMap<>(16);

    // 不按组织定关联的实体
    private Set<String> noCtrlPermEntitys;
    /**
     * Localized label of the root node, loaded from the resource bundle under a fixed key.
     */
    public static String getFuncPermName() {
        return ResManager.loadKDString("待分配", "AllFuncPermTreeUtil_0", "hrmp-hrcs-formplugin");
    };

    /**
     * dimension falls back to DIM_ORG when null. Field initializers run before this body, so the
     * emptiness checks on cloudIds, allPermConfig and permIdNumberMap always see empty collections
     * and load each one once per instance. The page-cache helper and the uncontrolled-entity set
     * are set only when a TreeView is passed in.
     */
    public AllFuncPermTreeUtil(TreeView pTreeView, String pAppNum, String pDimension) {
        this.treeView = pTreeView;
        this.appNum = pAppNum;
        if (pDimension == null) {
            this.dimension = "DIM_ORG";
        } else {
            this.dimension = pDimension;
        }

        if (pTreeView != null) {
            IPageCache pageCache = pTreeView.getView().getService(IPageCache.class);
            this.permPageCacheUtil = new PermPageCacheUtil(pageCache);
        }
        if (CollectionUtils.isEmpty(cloudIds)) {
            cloudIds = HRCloudServiceHelper.getAllHRPermCloudOrderByAsc();
        }

        if (CollectionUtils.isEmpty(allPermConfig)) {
            allPermConfig = PermRelateServiceHelper.queryAllPermRelateConfig();
        }
        if (permPageCacheUtil != null) {
            this.noCtrlPermEntitys = RoleManageService.getNoCtrlPermEntitysFromCache();
        }
        if (MapUtils.isEmpty(permIdNumberMap)) {
            permIdNumberMap = PermRelateServiceHelper.buildPermIdNumber();
        }
    }

    /**
     * True when the entity number is not in the uncontrolled set loaded by the constructor.
     * Entities in that set are dropped at the cloud, app and entity levels and in search results.
     */
    private boolean isEntityCtrlPerm(String entityNum) {
        return !noCtrlPermEntitys.contains(entityNum);
    }

    /**
     * After registration, expanding a node in the view calls queryTreeNodeChildren on this
     * instance.
     */
    public void initListener() {
        this.treeView.addTreeNodeQueryListener(this);
    }

    public TreeNode createRootNode() {
        return new TreeNode("", ID_ROOTNODE, getFuncPermName(), true);// 根节点的名字显示待分配
    }

    /**
     * Maps the app number to a comma list of user types for appendUserType. BASE gives "1,5", SCP
     * gives "3", and any other value gives null, which means no user-type condition.
     */
    public static String getUserTypesByAppNum(String pAppNum) {
        if ("BASE".equals(pAppNum)) {
            return "1,5";
        } else if ("SCP".equals(pAppNum)) {
            return "3";
        }
        return null;
    }

    /**
     * The root and its cloud children are built in memory. addCloudNode adds the root to the view
     * only when ifShow is true; otherwise the caller receives the filled node and adds it itself.
     */
    public TreeNode initTree(boolean ifShow) {
        TreeNode rootNode = createRootNode();
        rootNode.setIsOpened(true);
        addCloudNode(rootNode, null, ifShow);

        return rootNode;
    }

    /**
     * The filter comes from the FormShowParam_appNum page-cache entry. When that entry is empty,
     * the SQL is left unchanged.
     */
    private void appendAppFilter(StringBuilder sb) {
        String filterAppNum = this.permPageCacheUtil.get("FormShowParam_appNum");
        if (StringUtils.isNotEmpty(filterAppNum)) {
            filterApp(sb, filterAppNum);
        }
    }

    /**
     * A comma list becomes an IN list of trimmed values. For example, "a, b" appends " and
     * app.fnumber in( 'a' , 'b' )". A single value becomes an equality test, except BASE and SCP,
     * which add nothing.
     */
    private void filterApp(StringBuilder sb, String filterAppNum) {
        if (filterAppNum.contains(",")) {
            String[] filterAppNumArr = filterAppNum.split(",");
            sb.append(" and app.fnumber in(");
            for (int i = 0; i < filterAppNumArr.length; i++) {
                if (!StringUtils.isEmpty(filterAppNumArr[i])) {
                    sb.append(" '").append(filterAppNumArr[i].trim()).append("' ");
                    if (i != filterAppNumArr.length - 1) {
                        sb.append(',');
                    }
                }

            }
            sb.append(')');
        } else {
            // BASE、SCP不按应用编号过滤
            if (!"BASE".equals(filterAppNum) && !"SCP".equals(filterAppNum)) {
                sb.append(" and app.fnumber = '").append(filterAppNum).append("' ");
            }
        }
    }

    /**
     * Matches each user type as one element of the comma-separated app.fusertype column: the whole
     * value, the first, the last or a middle element. For "1,5" it appends " and ( … ='1' or like
     * '1,%' … or ='5' … )" with four tests per type joined by or.
     */
    private void appendUserType(StringBuilder sb) {
        String userTypes = getUserTypesByAppNum(appNum);
        if (userTypes != null) {
            sb.append(" and (");
            String[] arrUserType = userTypes.split(",");
            for (int i = 0; i < arrUserType.length; i++) {
                String userType = arrUserType[i];
                if (i != 0) {
                    sb.append(" or ");
                }
                sb.append(" app.fusertype = '").append(userType).append("' ").append(" or app.fusertype like '")
                    .append(userType).append(",%' ").append(" or app.fusertype like '%,").append(userType)
                    .append("' ").append(" or app.fusertype like '%,").append(userType).append(",%' ");
            }
            sb.append(')');
        }
    }

    /**
     * Lazily loads the children of the expanded node. The id part before the first '#' is passed
     * on: cloud nodes load apps, app nodes load entities, and entity nodes load permission items.
     * Permission-item nodes and the root match no branch.
     */
    public void queryTreeNodeChildren(TreeNodeEvent event) {
        if (event.getNodeId() == null) {
            return;
        }
        String nodeId = event.getNodeId().toString();
        // For "12|abc@34#entity" this gives "12|abc@34", which addPermItemNode parses again.
        String parentId = nodeId.substring(0, nodeId.indexOf('#'));

        if (nodeId.contains(NODESUFFIX_CLOUD)) {
            addAppNode(parentId, null);
        } else if (nodeId.contains(NODESUFFIX_APP)) {
            addEntityNode(parentId);
        } else if (nodeId.contains(NODESUFFIX_ENTITY)) {
            addPermItemNode(parentId);
        }
    }

    /**
     * Returns the text between '|' and '@'. For example, "12|abc@34#entity" gives "abc". Returns
     * null when either separator is absent or the id is empty.
     */
    public static String getEntityNumFromNodeId(String nodeId) {
        if (StringUtils.isEmpty(nodeId)) {
            return null;
        } else {
            if ((nodeId.indexOf('|') != -1) && (nodeId.indexOf('@') != -1)) {
                return nodeId.substring(nodeId.indexOf('|') + 1, nodeId.indexOf('@'));
            } else {
                return null;
            }
        }
    }

    /**
     * Returns the text before '|'. For example, "12|abc@34#entity" gives "12". Returns null unless
     * both '|' and '@' are present.
     */
    public static String getEntityIdFromNodeId(String nodeId) {
        if (StringUtils.isEmpty(nodeId)) {
            return null;
        } else {
            if ((nodeId.indexOf('|') != -1) && (nodeId.indexOf('@') != -1)) {
                return nodeId.substring(0, nodeId.indexOf('|'));
            } else {
                return null;
            }
        }
    }

    /**
     * Returns the text between '@' and '#'. For example, "12|abc@34#entity" gives "34". Returns
     * null unless both '@' and '#' are present.
     */
    public static String getAppIdFromNodeId(String nodeId) {
        if (StringUtils.isEmpty(nodeId)) {
            return null;
        } else {
            if ((nodeId.indexOf('@') != -1) && (nodeId.indexOf('#') != -1)) {
                return nodeId.substring(nodeId.indexOf('@') + 1, nodeId.indexOf('#'));
            } else {
                return null;
            }
        }
    }

    /**
     * Searches without restricting the clouds.
     */
    public void searchAllFuncPermTreeByText(String searchText, String appId) {
        searchAllFuncPermTreeByText(searchText, appId, null);
    }

    /**
     * Replaces the whole tree with entities whose localized name contains searchText. Each entity
     * is placed under its cloud and app, and each level is expanded. The pipeline matches
     * addCloudNode, with two differences: entities are chosen by name, and the cloud/app query can
     * be narrowed to the given clouds and app. appId also selects which app's forbidden entities
     * are removed. Every intermediate DataSet is closed in the finally block.
     */
    public void searchAllFuncPermTreeByText(String searchText, String appId, List<String> cloudId) {
        String algoKeyPrefix = this.getClass().getName() + ".searchAllFuncPermTreeByText.";
        DataSet bizObjAppDS = null;
        DataSet bizUnitRelFormDS = null;
        DataSet entityDesignDS = null;
        DataSet bizObjAppJoinEntityDesignDS = null;
        DataSet funcPermDS = null;
        DataSet appEntDS = null;
        DataSet appEntPermItemDS = null;
        DataSet entDS = null;
        DataSet appEntPermItemDS2 = null;
        DataSet cloudAppDS = null;

        try {
            bizUnitRelFormDS = getBizUniRelFormDs(algoKeyPrefix);
            bizObjAppDS = getBizObjAppDs(algoKeyPrefix);

            entityDesignDS = getEntityDesignDs(algoKeyPrefix);

            // Maps each business-object row to an entity id by joining on entity number, so that
            // it can be unioned with the app-to-form rows.
            bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS).on(ENTAPP_ENTNUM, ENT_NUM)
                .select(new String[] {ENTAPP_APPID, ENT_ID}).finish();
            List<String> forBidApps = getForBidApps();
            // Limits the rows to the apps the current user's admin groups may manage. See
            // getHRCondition.
            String whereCondition = getHRCondition(forBidApps);
            // 应用黑名单
            String appBlacklist = RunModeServiceHelper.getAppIdFromBlacklist();
            if (HRStringUtils.isNotEmpty(appBlacklist)) {
                // The blacklist string is inserted as-is into the IN list.
                whereCondition = whereCondition + " and burf_appid not in (" + appBlacklist + ")";
            }
            LOGGER.info("Got HRCondition: {}.", whereCondition);
            // The where and later join refer to burf_appid and burf_formid, and they apply to rows
            // from both unioned sources.
            appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS).where(whereCondition);
            funcPermDS = queryFuncPermDS(algoKeyPrefix);

            // Keeps only app/entity pairs whose entity has at least one function permission.
            appEntPermItemDS = appEntDS.join(funcPermDS).on(BURF_FORMID, FUNCPERM_ENTID)
                .select(new String[] {BURF_APPID}, new String[] {FUNCPERM_ENTID}).finish();

            // The entity name is matched in the request's language.
            entDS = queryEntDS(searchText, RequestContext.get().getLang().name(), algoKeyPrefix);
            // 不可见的实体
            String forBids = this.permPageCacheUtil.get("forBids");
            Set<String> forBidEntitys = new HashSet<>(16);
            if (forBids != null) {
                Set<String> entities =
                    (Set<String>)SerializationUtils.fromJsonString(forBids, Set.class);
                forBidEntitys.addAll(entities);
            }
            String appEntityStr = this.permPageCacheUtil.get("forBidAppEntity");
            if (appEntityStr != null) {
                Map<String, List<String>> appEntity = (Map<String, List<String>>)SerializationUtils
                    .fromJsonString(this.permPageCacheUtil.get("forBidAppEntity"), Map.class);
                if (appEntity.get(appId) != null) {
                    forBidEntitys.addAll(appEntity.get(appId));
                }
            }
            if (forBidEntitys.size() > 0) {
                Map<String, Object> filterMap = new HashMap<>(1);
                filterMap.put("valids", forBidEntitys);
                entDS = entDS.filter("entd_num not in valids", filterMap);
            }

            // Adds the entity number to each app/entity pair; the entity id is kept for building
            // node ids.
            appEntPermItemDS2 = appEntPermItemDS.join(entDS).on(FUNCPERM_ENTID, ENTD_ID)
                .select(new String[] {BURF_APPID}, new String[] {ENTD_NUM, ENTD_ID}).finish();

            // Parameters are added in the same order as the placeholders: the locale from
            // buildCloudAppSql, then one per cloud id, then appId. appendUserType and
            // appendAppFilter inline their values and add no placeholders.
            StringBuilder sbCloudAppSql = buildCloudAppSql();
            List<Object> cloudAppParams = new ArrayList<>(16);
            cloudAppParams.add(RequestContext.get().getLang().name());
            appendUserType(sbCloudAppSql);
            if (!CollectionUtils.isEmpty(cloudId)) {
                String whereSql = cloudId.stream().map(hrcloudId -> "?")
                    .collect(Collectors.joining(", "));
                sbCloudAppSql.append(" AND cloudl.fid in ( ").append(whereSql).append(" )");
                cloudAppParams.addAll(cloudId);
            }
            if (StringUtils.isNotEmpty(appId)) {
                sbCloudAppSql.append(" AND app.fId = ? ");
                cloudAppParams.add(appId);
            }
            appendAppFilter(sbCloudAppSql);
            cloudAppDS = DB.queryDataSet(algoKeyPrefix + CLOUD_APP_DS, DBRoute.meta, sbCloudAppSql.toString(),
                cloudAppParams.toArray());

            // Entity names come from the entity-info query, keyed by entity number.
            entityDesignDS = getEntityInfoDs(algoKeyPrefix);
            Map<String, String> entityMap = getEntityMap(entityDesignDS);

            setDataToRootNode4Search(appEntPermItemDS2, cloudAppDS, entityMap);
        } finally {
            PermCommonUtil.closeDataSet(new DataSet[] {bizUnitRelFormDS, bizObjAppDS, entityDesignDS,
                bizObjAppJoinEntityDesignDS, appEntDS, funcPermDS, appEntPermItemDS, entDS, appEntPermItemDS2,
                cloudAppDS});
        }
    }

    /**
     * Builds an entity number to display name map. If a number appears twice, the later row's name
     * replaces the earlier one.
     */
    private Map<String, String> getEntityMap(DataSet entityDesignDS) {
        Map<String, String> entityMap = Maps.newHashMapWithExpectedSize(16);
        while (entityDesignDS.hasNext()) {
            Row row = entityDesignDS.next();
            entityMap.put(row.getString(ENT_NUM), row.getString("name"));
        }
        return entityMap;
    }

    /**
     * Clears the view and adds a fresh root. Each matching row then creates any missing cloud and
     * app node before adding its entity node. cloudIds and appIds record which cloud and app nodes
     * already exist, and entitySet records which entity ids have been added.
     */
    private void setDataToRootNode4Search(DataSet appEntPermItemDS2, DataSet cloudAppDS,
        Map<String, String> entityMap) {
        this.treeView.deleteAllNodes();
        TreeNode rootNode = createRootNode();
        this.treeView.addNode(rootNode);
        Set<Object> cloudIds = new HashSet<>(16);
        Set<Object> appIds = new HashSet<>(16);
        Set<String> entitySet = Sets.newHashSet();
        // Each app/entity row is joined to the cloud/app rows that passed the cloud/app filters,
        // so entities of filtered-out apps drop out here.
        DataSet finalDS = appEntPermItemDS2.join(cloudAppDS).on(BURF_APPID, APP_ID)
            .select(new String[] {ENTD_NUM, ENTD_ID},
                new String[] {CLOUD_ID, CLOUD_NAME, "app_masterid", APP_ID, APP_NUM})
            .finish();
        try {
            Map<String, List<String>> appEntity = new HashMap<>(16);
            // An empty map, the default, disables the per-app forbidden check below.
            if (this.permPageCacheUtil.get("forBidAppEntity") != null) {
                appEntity = (Map<String, List<String>>)SerializationUtils
                    .fromJsonString(this.permPageCacheUtil.get("forBidAppEntity"), Map.class);
            }
            while (finalDS.hasNext()) {
                Row row = finalDS.next();
                String appMasterId = row.getString("app_masterid");
                String entityNum = row.getString(ENTD_NUM);
                // Rows of an extension app, which carry a master id, are grouped under the master
                // app, so both point to one app node.
                String appId = HRStringUtils.isNotEmpty(appMasterId) ? appMasterId : row.getString(APP_ID);
                // 有母应用时取母应用
                String tempAppId = StringUtils.isNotEmpty(appMasterId) ? appMasterId : appId;
                // 不受控的实体及应用下不可分配的实体不在搜索结果中显示
                if (!isEntityCtrlPerm(entityNum)
                    || MapUtils.isNotEmpty(appEntity) && appEntity.get(tempAppId) != null
                        && appEntity.get(tempAppId).contains(entityNum)) {
                    continue;
                }
                HashSet<String> set = new HashSet<>(16);
                // A copy of the app's configuration is passed, so allPermConfig is not handed out
                // directly.
                if (allPermConfig.get(appId) != null) {
                    set = Sets.newHashSet(allPermConfig.get(appId));
                }
                Set<String> forbidPerms = collectEntityForbidPerms(entityNum, appId);
                // Entities whose permission items are all forbidden or otherwise not assignable
                // under this app are left out of the results.
                if (!PermRelateServiceHelper.hasAssignablePerm(entityNum, appId, set, forbidPerms)) {
                    continue;
                }
                String cloudid = row.getString(CLOUD_ID) + NODESUFFIX_CLOUD;

                String appLongId = tempAppId + NODESUFFIX_APP;
                AppInfo appInfo = AppMetadataCache.getAppInfo(row.getString(APP_NUM));
                String appName = appInfo.getName().getLocaleValue();
                String entityName = entityMap.get(entityNum);
                // Example id: entity id 12, number "abc" and app 34 give "12|abc@34#entity".
                String entityLongID = row.getString(ENTD_ID) + '|' + entityNum + '@' + tempAppId + NODESUFFIX_ENTITY;
                // The join can yield the same entity and app more than once; only the first adds a
                // node.
                if (!entitySet.add(entityLongID)) {
                    continue;
                }
                handleCloudNode(rootNode, cloudIds, appIds, row, cloudid, appLongId, appName, entityName,
                    entityLongID);
            }
        } finally {
            if (finalDS != null) {
                finalDS.close();
            }
        }
    }

    /**
     * Gathers the permission items forbidden for this entity, both for all apps and for this app
     * only. The page-cache item ids are converted to numbers through permIdNumberMap. Both cache
     * entries are always written by buildForBid, so they can be read here without a null check.
     */
    private Set<String> collectEntityForbidPerms(String entityNum, String appId) {
        Map<String, List<String>> entityPerm =
            (Map<String, List<String>>)SerializationUtils.fromJsonString(this.permPageCacheUtil.get("entityPerm"), Map.class);
        Map<String, Map<String, List<String>>> appEntityPerm = (Map<String, Map<String, List<String>>>)SerializationUtils
            .fromJsonString(this.permPageCacheUtil.get("appEntityPerm"), Map.class);

        Set<String> forbidPerms = Sets.newHashSetWithExpectedSize(16);
        if (MapUtils.isNotEmpty(entityPerm) && entityPerm.containsKey(entityNum)) {
            forbidPerms.addAll(entityPerm.get(entityNum));
        }

        if (MapUtils.isNotEmpty(appEntityPerm) && appEntityPerm.containsKey(appId)
            && appEntityPerm.get(appId).containsKey(entityNum)) {
            forbidPerms.addAll(appEntityPerm.get(appId).get(entityNum));
        }
        // Ids are mapped to permission item numbers before they are passed to hasAssignablePerm.
        return forbidPerms.stream().map(permIdNumberMap::get).collect(Collectors.toSet());
    }

    /**
     * Maps a permission item id to its number. It is filled once in the constructor, because the
     * field initializer runs before the constructor body.
     */
    Map<String, String> permIdNumberMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Chooses by what already exists: if the cloud and the app exist, only the entity is added; if
     * only the cloud exists, the app and entity are added; otherwise the cloud, app and entity are
     * all created.
     */
    private void handleCloudNode(TreeNode rootNode, Set<Object> cloudIds, Set<Object> appIds, Row row,
        String cloudid, String appLongId, String appName, String entityName, String entityLongID) {
        if (cloudIds.contains(cloudid)) {
            if (appIds.contains(appLongId)) {
                expandTreeNode(rootNode, appLongId, entityName, entityLongID);
            } else {
                addAppEntityNode(rootNode, appIds, cloudid, appLongId, appName, entityName, entityLongID);
            }
        } else {
            addCloudAppEntityNode(rootNode, rootNode.getId(), cloudIds, appIds, cloudid,
                row.getString(CLOUD_NAME), appLongId, appName, entityName, entityLongID);
        }
    }

    /**
     * Distinct entity ids that own at least one function permission whose permission item row
     * exists.
     */
    private DataSet queryFuncPermDS(String algoKeyPrefix) {
        return DB.queryDataSet(algoKeyPrefix + FUNC_PERM_DS, DBRoute.permission, " select distinct "
            + "funcperm.FDENTITYTYPEID funcperm_entid " + "from t_perm_functionperm funcperm "
            + " INNER  JOIN t_perm_permitem permitem ON permitem.FID = funcperm.FPERMITEMID ");
    }

    /**
     * The text is wrapped for a contains-match; "emp" becomes "%emp%". Template entities and
     * report query list models are excluded.
     */
    private DataSet queryEntDS(String searchText, String langStr, String algoKeyPrefix) {
        searchText = '%' + searchText + '%';
        return DB.queryDataSet(algoKeyPrefix + ENT_DS, DBRoute.meta,
            "select entd.FID entd_id, entd.fnumber entd_num from t_meta_entitydesign entd "
                + " INNER JOIN t_meta_mainentityinfo_l entdl "
                + " ON (entdl.FID = entd.fnumber AND entdl.FLOCALEID = ?  and entdl.fname like ?) "
                + "  where entd.FISTEMPLATE = '0' " + " and fmodeltype <> 'ReportQueryListModel' ",
            new Object[] {langStr, searchText});
    }

    /**
     * Cloud and app rows in the request locale, which is the only placeholder. Only apps with
     * deploy status '2' are kept, and an app is excluded when its own or its master's runtime row
     * has falluserapp '1'. Callers append further conditions after the WHERE.
     */
    private StringBuilder buildCloudAppSql() {
        return new StringBuilder(16)
            .append("select cloudl.fid cloud_id, cloudl.fname cloud_name, cloud.fseq cloud_seq, ")
            .append(" app.FID app_id, app.fnumber app_num, app.fmasterid AS app_masterid ")
            .append("  from t_meta_bizapp app ")
            .append(" INNER  JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
            .append(" INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = cloud.FID AND cloudl.FLOCALEID = ?)")
            .append(" WHERE  NOT EXISTS (SELECT 1 FROM t_meta_appruntime appr ")
            .append(" WHERE (app.fid = appr.fid OR app.fmasterid = appr.fid) AND appr.falluserapp = '1')")
            .append(" AND  app.fdeploystatus = '2' ");
    }

    /**
     * The app node is searched at depth 2 below the root, because apps sit under clouds. The new
     * entity is attached there, and the app is expanded so that the match is visible.
     */
    private void expandTreeNode(TreeNode rootNode, String appLongId, String entityName, String entityLongID) {
        TreeNode appNode = rootNode.getTreeNode(appLongId, 2);
        TreeNode entityNode = new TreeNode(appLongId, entityLongID, entityName, true);
        appNode.addChild(entityNode);
        this.treeView.expand(appLongId);
    }

    /**
     * The cloud node is found at depth 1 below the root. The new app is recorded in appIds so that
     * later rows of the same app take the expandTreeNode path.
     */
    private void addAppEntityNode(TreeNode rootNode, Set<Object> appIds, String cloudid, String appLongId,
        String appName, String entityName, String entityLongID) {
        TreeNode cloudNode = rootNode.getTreeNode(cloudid, 1);
        TreeNode appNode = new TreeNode(cloudid, appLongId, appName, true);
        appIds.add(appLongId);
        cloudNode.addChild(appNode);
        this.treeView.expand(cloudid);
        TreeNode entityNode = new TreeNode(appLongId, entityLongID, entityName, true);
        appNode.addChild(entityNode);
        this.treeView.expand(appLongId);
    }

    /**
     * Creates the cloud, app and entity chain in one step and records the cloud and app ids. Each
     * level is expanded as it is added.
     */
    private void addCloudAppEntityNode(TreeNode rootNode, String rootNodeId, Set<Object> cloudIds,
        Set<Object> appIds, String cloudid, String cloudName, String appLongId, String appName,
        String entityName, String entityLongID) {
        TreeNode cloudNode = new TreeNode(rootNodeId, cloudid, cloudName, true);
        cloudIds.add(cloudid);
        rootNode.addChild(cloudNode);
        this.treeView.expand(rootNodeId);

        TreeNode appNode = new TreeNode(cloudid, appLongId, appName, true);
        appIds.add(appLongId);
        cloudNode.addChild(appNode);
        this.treeView.expand(cloudid);
        TreeNode entityNode = new TreeNode(appLongId, entityLongID, entityName, true);
        appNode.addChild(entityNode);
        this.treeView.expand(appLongId);
    }

    /**
     * Loads the cloud level under rootNode and refreshes the page-cache data that every later step
     * reads. A cloud appears only when some app in it, within the user's admin range and not
     * blacklisted, has a controlled entity that owns function permissions. When nodeId is given,
     * only that cloud is loaded.
     */
    public void addCloudNode(TreeNode rootNode, String nodeId, boolean ifShow) {
        // 添加应用云
        buildAllRelatedPerm();

        // This must run before getForBidApps and removeForBidAppEntity below, because both read
        // what it writes to the page cache.
        buildForBid();
        String langStr = RequestContext.get().getLang().name();
        String algoKeyPrefix = this.getClass().getName() + ".addCloudNode.";
        DataSet bizUnitRelFormDS = null;
        DataSet bizObjAppDS = null;
        DataSet entityDesignDS = null;
        DataSet bizObjAppJoinEntityDesignDS = null;
        DataSet appEntDS = null;
        DataSet appEntPermItemDS = null;
        DataSet funcPermDS = null;
        DataSet entDS = null;
        DataSet cloudAppDS = null;
        DataSet finalDS = null;
        DataSet appEntPermItemDS2 = null;
        try {
            bizUnitRelFormDS = getBizUniRelFormDs(algoKeyPrefix);
            bizObjAppDS = getBizObjAppDs(algoKeyPrefix);

            entityDesignDS = getEntityDesignDs(algoKeyPrefix);

            bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS).on(ENTAPP_ENTNUM, ENT_NUM)
                .select(new String[] {ENTAPP_APPID, ENT_ID}).finish();
            List<String> forBidApps = getForBidApps();
            String whereCondition = getHRCondition(forBidApps);
            // 应用黑名单
            String appBlacklist = RunModeServiceHelper.getAppIdFromBlacklist();
            if (HRStringUtils.isNotEmpty(appBlacklist)) {
                whereCondition = whereCondition + " and burf_appid not in (" + appBlacklist + ")";
            }
            LOGGER.info("Got HRCondition: {}.", whereCondition);
            appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS).where(whereCondition);

            // Unlike the app and entity levels, this query does not join the permission item
            // table.
            funcPermDS = DB.queryDataSet(algoKeyPrefix + FUNC_PERM_DS, DBRoute.permission, "select  "
                + "distinct funcperm.FDENTITYTYPEID funcperm_entid " + "from t_perm_functionperm funcperm ");

            appEntPermItemDS = appEntDS.join(funcPermDS).on(BURF_FORMID, FUNCPERM_ENTID)
                .select(new String[] {BURF_APPID}, new String[] {FUNCPERM_ENTID}).finish();

            // 权限实体表，不带权限点表
            entDS = DB.queryDataSet(algoKeyPrefix + ENT_DS, DBRoute.meta,
                "select entd.FID  entd_id, entd.fnumber entd_num  from  t_meta_entitydesign entd "
                    + " where entd.FISTEMPLATE = '0'");

            // Adds the entity number, which the forbidden-entity filter and the controlled check
            // need.
            appEntPermItemDS2 = appEntPermItemDS.join(entDS).on(FUNCPERM_ENTID, ENTD_ID)
                .select(new String[] {BURF_APPID}, new String[] {ENTD_NUM}).finish();

            // Removes entities forbidden under their specific app. Globally forbidden entities are
            // not filtered at this level.
            appEntPermItemDS2 = removeForBidAppEntity(appEntPermItemDS2);

            // The locale comes first and the optional cloud id second, matching the placeholder
            // order in buildCloudAppSql4AddCloudNode.
            Object[] cloudAppParams =
                StringUtils.isNotEmpty(nodeId) ? new Object[] {langStr, nodeId} : new Object[] {langStr};
            cloudAppDS =
                DB.queryDataSet(algoKeyPrefix + CLOUD_APP_DS, DBRoute.meta,
                    buildCloudAppSql4AddCloudNode(nodeId).toString(), cloudAppParams);

            // The final join is returned so that the finally block closes it with the other
            // DataSets.
            finalDS = setDataToRootNode(rootNode, ifShow, appEntPermItemDS2, cloudAppDS);
        } finally {
            PermCommonUtil.closeDataSet(new DataSet[] {bizUnitRelFormDS, bizObjAppDS, entityDesignDS,
                bizObjAppJoinEntityDesignDS, appEntDS, funcPermDS, appEntPermItemDS, entDS, appEntPermItemDS2,
                cloudAppDS, finalDS});
        }
    }

    /**
     * Applies one filter per app in the forbidden map. For example, {A:[e1]} drops the row (A,e1)
     * but keeps (A,e2) and (B,e1). Without the cache entry, the DataSet is returned unchanged.
     */
    private DataSet removeForBidAppEntity(DataSet appEntPermItemDS2) {
        String appEntityStr = this.permPageCacheUtil.get(FOR_BID_APP_ENTITY);
        if (appEntityStr != null) {
            Map<String, List<String>> appEntity = (Map<String, List<String>>)SerializationUtils
                .fromJsonString(this.permPageCacheUtil.get(FOR_BID_APP_ENTITY), Map.class);
            for (Map.Entry<String, List<String>> entry : appEntity.entrySet()) {
                String key = entry.getKey();
                List<String> value = entry.getValue();
                Map<String, Object> filterMap = new HashMap<>(1);
                filterMap.put("appId", key);
                filterMap.put("valids", value);
                appEntPermItemDS2 = appEntPermItemDS2.filter(
                    "burf_appid != appId or (burf_appid = appId and entd_num not in valids)", filterMap);
            }
        }
        return appEntPermItemDS2;
    }

    /**
     * Reads all forbidden data into local collections and stores them as JSON in the page cache.
     * The entity list, app list and app-entity map are written only when they are non-empty, so
     * readers check for null first. The two permission maps are always written, even when empty.
     */
    private void buildForBid() {
        List<String> entities = Lists.newArrayListWithExpectedSize(16);
        List<String> apps = Lists.newArrayListWithExpectedSize(16);
        Map<String, List<String>> appEntity = new HashMap<>(16);
        Map<String, List<String>> entityPerm = Maps.newHashMapWithExpectedSize(16);
        Map<String, Map<String, List<String>>> appEntityPerm = Maps.newHashMapWithExpectedSize(16);
        EntityCtrlServiceHelper.queryEntityForBidInfo(entities, apps, appEntity, entityPerm, appEntityPerm);
        if (!CollectionUtils.isEmpty(entities)) {
            this.permPageCacheUtil.put("forBids", SerializationUtils.toJsonString(entities));
        }
        if (!CollectionUtils.isEmpty(apps)) {
            this.permPageCacheUtil.put("forBidApps", SerializationUtils.toJsonString(apps));
        }
        if (MapUtils.isNotEmpty(appEntity)) {
            this.permPageCacheUtil.put("forBidAppEntity", SerializationUtils.toJsonString(appEntity));
        }

        this.permPageCacheUtil.put(FOR_ENTITY_PERM, SerializationUtils.toJsonString(entityPerm));
        this.permPageCacheUtil.put(FOR_APP_ENTITY_PERM, SerializationUtils.toJsonString(appEntityPerm));

    }

    /**
     * Each row of the join is one app/entity pair. The first controlled entity of a cloud creates
     * that cloud's node under the root, and later rows of the same cloud are skipped. The nodes
     * are then reordered to match cloudIds.
     */
    private DataSet setDataToRootNode(TreeNode rootNode, boolean ifShow, DataSet appEntPermItemDS2,
        DataSet cloudAppDS) {
        // The rows are sorted by the cloud sequence; the final order is then set by cloudIds.
        DataSet finalDS = appEntPermItemDS2.join(cloudAppDS).on(BURF_APPID, APP_ID)
            .select(new String[] {ENTD_NUM}, new String[] {CLOUD_ID, CLOUD_NAME, "cloud_seq"}).finish()
            .orderBy(new String[] {"cloud_seq asc"});

        List<TreeNode> list = new ArrayList<>(16);
        Set<String> cloudIdSet = new HashSet<>(16);
        while (finalDS.hasNext()) {
            Row row = finalDS.next();
            String entityNum = row.getString(ENTD_NUM);
            if (!isEntityCtrlPerm(entityNum)) {
                continue;
            }
            String id = row.getString(CLOUD_ID) + NODESUFFIX_CLOUD;
            if (cloudIdSet.contains(id)) {
                continue;
            }
            cloudIdSet.add(id);
            String name = row.getString(CLOUD_NAME);
            TreeNode cloudNode = new TreeNode(ID_ROOTNODE, id, name, true);

            list.add(cloudNode);
        }

        List<TreeNode> nodes = Lists.newArrayListWithExpectedSize(list.size());

        // For each cloud in the cloudIds order, the node whose id prefix equals that cloud is
        // taken. For example, cloudIds [c2, c1] and built nodes [c1#cloud, c2#cloud] give c2
        // first, and a node whose cloud is not in cloudIds is dropped.
        cloudIds.forEach(cloudId -> list.stream()
            .filter(node -> HRStringUtils.equals(cloudId, node.getId().substring(0, node.getId().indexOf('#'))))
            .findFirst().ifPresent(nodes::add));

        for (TreeNode cloudNode : nodes) {
            rootNode.addChild(cloudNode);
        }
        // When ifShow is false, the children are attached only to the in-memory root.
        if (ifShow) {
            this.treeView.addNode(rootNode);
        }
        return finalDS;
    }

    /**
     * Builds the cloud-level query. It keeps only HR clouds, whose ids are inlined, optionally one
     * cloud by placeholder, and clouds not in the run-mode blacklist. It then adds the app filter
     * and user-type condition, which apply to the apps inside the clouds.
     */
    private StringBuilder buildCloudAppSql4AddCloudNode(String nodeId) {
        StringBuilder sb =
            new StringBuilder(16).append("select cloudl.fid cloud_id, " + "cloudl.fname cloud_name, "
                + "cloud.fseq cloud_seq, " + " app.FID app_id " + " from  t_meta_bizapp app "
                + " INNER JOIN  t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) "
                + " INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = cloud.FID AND cloudl.FLOCALEID = ?)"
                + " WHERE NOT EXISTS  (SELECT 1 FROM t_meta_appruntime appr "
                + " WHERE (app.fid = appr.fid OR app.fmasterid = appr.fid) AND appr.falluserapp = '1')"
                + " AND app.fdeploystatus  = '2' ");

        Set<String> cloudIds = HRCloudServiceHelper.getAllHRCloudId();
        if (!CollectionUtils.isEmpty(cloudIds)) {
            // When the HR cloud set is empty, no cloud restriction is added.
            sb.append(" and cloudl.fid in ( '").append(String.join("','", cloudIds)).append("')");
        }

        if (StringUtils.isNotEmpty(nodeId)) {
            sb.append(" and cloudl.fid = ? ");
        }

        // 云黑名单
        String cloudNumBlackList = RunModeServiceHelper.getCloudIdsFromBlackList();
        if (StringUtils.isNotEmpty(cloudNumBlackList)) {
            sb.append(" and cloudl.fid not in (").append(cloudNumBlackList).append(')');
        }
        appendAppFilter(sb);
        appendUserType(sb);
        return sb;
    }

    /**
     * Loads the app nodes under the cloud parentNodeId, with the same app/entity pipeline and HR
     * condition as the cloud level. Extension apps are folded into the app they map to. When
     * nodeId is given, only that app is queried.
     */
    public void addAppNode(String parentNodeId, String nodeId) {
        Map<String, String> extAppAndOrgnlAppRel = PermFormCommonUtil.getExtAppAndOrgnlAppRel();

        String algoKeyPrefix = this.getClass().getName() + ".addAppNode.";
        DataSet bizUnitRelFormDS = null;
        DataSet bizObjAppDS = null;
        DataSet entityDesignDS = null;
        DataSet bizObjAppJoinEntityDesignDS = null;
        DataSet appEntDS = null;
        DataSet entDS = null;
        DataSet funcPermDS = null;
        DataSet appEntPermItemDS = null;
        DataSet appEntPermItemDS2 = null;
        DataSet cloudAppDS = null;
        DataSet finalDS = null;

        try {
            bizUnitRelFormDS = getBizUniRelFormDs(algoKeyPrefix);
            bizObjAppDS = getBizObjAppDs(algoKeyPrefix);

            entityDesignDS = getEntityDesignDs(algoKeyPrefix);

            bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS).on(ENTAPP_ENTNUM, ENT_NUM)
                .select(new String[] {ENTAPP_APPID, ENT_ID}).finish();
            List<String> forBidApps = getForBidApps();
            String whereCondition = getHRCondition(forBidApps);
            // 应用黑名单
            String appBlacklist = RunModeServiceHelper.getAppIdFromBlacklist();
            if (HRStringUtils.isNotEmpty(appBlacklist)) {
                whereCondition = whereCondition + " and burf_appid not in (" + appBlacklist + ")";
            }
            LOGGER.info("Got HRCondition: {}.", whereCondition);
            // The same HR and blacklist restriction as at the cloud level, so an app never appears
            // under a cloud that the root level would have hidden.
            appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS).where(whereCondition);

            // Entities count here only if their function permission links to an existing
            // permission item.
            funcPermDS = DB.queryDataSet(algoKeyPrefix + FUNC_PERM_DS, DBRoute.permission, "select "
                + "distinct " + " funcperm.FDENTITYTYPEID funcperm_entid "
                + "from t_perm_functionperm funcperm " + " INNER JOIN t_perm_permitem " + " permitem "
                + "ON permitem.FID = funcperm.FPERMITEMID ");

            appEntPermItemDS = appEntDS.join(funcPermDS).on(BURF_FORMID, FUNCPERM_ENTID)
                .select(new String[] {BURF_APPID}, new String[] {FUNCPERM_ENTID}).finish();
            // 权限实体表，不带权限点表
            entDS = DB.queryDataSet(algoKeyPrefix + ENT_DS, DBRoute.meta,
                "select entd.FID entd_id, " + " entd.fnumber entd_num " + " from t_meta_entitydesign  entd "
                    + " where  entd.FISTEMPLATE = '0' AND entd.FTYPE = '0' ");
            // The entity query keeps only non-template rows with FTYPE '0'.
            appEntPermItemDS2 = appEntPermItemDS.join(entDS).on(FUNCPERM_ENTID, ENTD_ID)
                .select(new String[] {BURF_APPID}, new String[] {ENTD_NUM}).finish();
            appEntPermItemDS2 = removeForBidAppEntity(appEntPermItemDS2);

            // The cloud id comes first and the optional app id second, matching the placeholders
            // in buildCloudAppSql4AddAppNode.
            Object[] cloudAppParams = StringUtils.isNotEmpty(nodeId) ? new Object[] {parentNodeId, nodeId}
                : new Object[] {parentNodeId};
            cloudAppDS = DB.queryDataSet(algoKeyPrefix + CLOUD_APP_DS, DBRoute.meta,
                buildCloudAppSql4AddAppNode(nodeId).toString(), cloudAppParams);

            setDataToCloudNode(parentNodeId, extAppAndOrgnlAppRel, appEntPermItemDS2, cloudAppDS);

        } finally {
            PermCommonUtil.closeDataSet(new DataSet[] {bizUnitRelFormDS, bizObjAppDS, entityDesignDS,
                bizObjAppJoinEntityDesignDS, appEntDS, funcPermDS, appEntPermItemDS, entDS, appEntPermItemDS2,
                cloudAppDS, finalDS});
        }
    }

    /**
     * One app node is made per mapped app id, named from the app metadata with an optional
     * industry suffix, and sorted by node id before being added to the view. Rows for uncontrolled
     * entities do not count toward creating an app node.
     */
    private void setDataToCloudNode(String parentNodeId, Map<String, String> extAppAndOrgnlAppRel,
        DataSet appEntPermItemDS2, DataSet cloudAppDS) {
        Map<Long, String> industryMap = getIndustryInfo();
        List<TreeNode> listNode = new ArrayList<>(16);
        Set<String> appIdSet = new HashSet<>(16);
        DataSet finalDS = appEntPermItemDS2.join(cloudAppDS).on(BURF_APPID, APP_ID)
            .select(new String[] {ENTD_NUM}, new String[] {APP_ID, APP_NUM, "app_industry"}).finish();
        try {
            while (finalDS.hasNext()) {
                Row row = finalDS.next();
                String entityNum = row.getString(ENTD_NUM);
                if (!isEntityCtrlPerm(entityNum)) {
                    continue;
                }
                String appId = row.getString(APP_ID);
                // The row's app id is replaced by its value in the extension-to-original app map,
                // so an extension app and its original share one node id.
                appId = extAppAndOrgnlAppRel.get(appId);
                String id = appId + NODESUFFIX_APP;
                String num = row.getString(APP_NUM);
                if (appIdSet.contains(id)) {
                    continue;
                }
                appIdSet.add(id);
                // The app number is used as the name when the metadata has no localized name.
                String name = num;
                AppInfo appInfo = AppMetadataCache.getAppInfo(num);
                if (appInfo != null && appInfo.getName() != null && appInfo.getName().getLocaleValue() != null) {
                    name = appInfo.getName().getLocaleValue();
                }
                Long appIndustryId = row.getLong("app_industry");
                name = getAppNameByIndustryName(industryMap, name, appIndustryId);
                TreeNode appNode = new TreeNode(parentNodeId + NODESUFFIX_CLOUD, id, name, true);

                listNode.add(appNode);
            }
        } finally {
            if (finalDS != null) {
                finalDS.close();
            }
        }
        if (listNode.size() > 0) {
            // Sorting is by the id string, such as "123#app", not by the displayed name.
            listNode.sort(Comparator.comparing(TreeNode::getId));
            this.treeView.addNodes(listNode);
        }
    }

    /**
     * Appends the industry name in parentheses when the id is non-null and non-zero and a name is
     * known. For example, "Payroll" with industry 7 named "Retail" becomes "Payroll(Retail)".
     */
    private String getAppNameByIndustryName(Map<Long, String> industryMap, String name, Long appIndustryId) {
        if (appIndustryId != null && appIndustryId != 0) {
            String industryName = industryMap.get(appIndustryId);
            if (StringUtils.isNotEmpty(industryName)) {
                name = name + '(' + industryName + ')';
            }
        }
        return name;
    }

    /**
     * Loads all industries through the business data cache and maps each id to its name.
     */
    private Map<Long, String> getIndustryInfo() {
        Map<Long, String> industryMap = new HashMap<>(16);
        Map<Object, DynamicObject> industries =
            BusinessDataServiceHelper.loadFromCache(INDUSTRY, "id, name", new QFilter[0]);
        for (Map.Entry<Object, DynamicObject> entry : industries.entrySet()) {
            DynamicObject industry = entry.getValue();
            Long industryId = industry.getLong("id");
            String industryName = industry.getString("name");
            industryMap.put(industryId, industryName);
        }
        return industryMap;
    }

    /**
     * The cloud id is always the first placeholder and the optional app id the second. The
     * run-mode app blacklist is inlined, and the same app filter and user-type condition as at the
     * cloud level are appended.
     */
    private StringBuilder buildCloudAppSql4AddAppNode(String nodeId) {
        StringBuilder sb = new StringBuilder(16)
            .append(" select app.fid app_id, app.fnumber app_num, app.findustry app_industry ")
            .append(" from t_meta_bizapp  app ")
            .append(" INNER JOIN t_meta_bizcloud  cloud ON (cloud.FID = app.FBIZCLOUDID) ")
            .append(" WHERE NOT EXISTS (SELECT  1 FROM t_meta_appruntime appr ")
            .append(" WHERE (app.fid = appr.fid OR app.fmasterid = appr.fid) ")
            .append(" AND appr.falluserapp = '1') ").append(" AND app.fdeploystatus =  '2' ")
            .append(" AND cloud.FID = ? ");
        if (StringUtils.isNotEmpty(nodeId)) {
            sb.append(" and app.fid = ? ");
        }
        // 应用黑名单
        String appIdBlackList = RunModeServiceHelper.getAppIdFromBlacklist();
        if (StringUtils.isNotEmpty(appIdBlackList)) {
            sb.append(" and app.fid not in (").append(appIdBlackList).append(')');
        }
        appendAppFilter(sb);
        appendUserType(sb);
        return sb;
    }

    /**
     * Loads the entity nodes under an app. Entities from the app's extension apps are included and
     * placed under this app. Visibility is decided by the whitelist, not-show list, run-mode
     * entity blacklist, forbidden lists, the controlled check and hasAssignablePerm.
     */
    public void addEntityNode(String appId) {
        // Every id in the list is bound as a parameter of the cloud/app query, so the join keeps
        // rows of the app and its extensions.
        List<String> forQueryAppIds = PermFormCommonUtil.getAllExtAppId(appId);
        forQueryAppIds.add(appId);

        String algoKeyPrefix = this.getClass().getName() + ".addEntityNode.";
        DataSet bizUnitRelFormDS = null;
        DataSet bizObjAppDS = null;
        DataSet entityDesignDS = null;
        DataSet bizObjAppJoinEntityDesignDS = null;
        DataSet appEntDS = null;
        DataSet funcPermDS = null;
        DataSet appEntPermItemDS = null;
        DataSet appEntPermItemDS2 = null;
        DataSet entDS = null;
        DataSet finalDS = null;
        DataSet cloudAppDS = null;
        try {
            bizUnitRelFormDS = getBizUniRelFormDs(algoKeyPrefix);
            bizObjAppDS = getBizObjAppDs(algoKeyPrefix);

            entityDesignDS = getEntityDesignDs(algoKeyPrefix);

            bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS).on(ENTAPP_ENTNUM, ENT_NUM)
                .select(new String[] {ENTAPP_APPID, ENT_ID}).finish();

            // No admin-range condition is applied here; reaching this app through an app node is
            // assumed to have applied it already.
            appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS);

            funcPermDS = getFuncPermDs(algoKeyPrefix);

            appEntPermItemDS = appEntDS.join(funcPermDS).on(BURF_FORMID, FUNCPERM_ENTID)
                .select(new String[] {BURF_APPID}, new String[] {FUNCPERM_ENTID}).finish();
            // 权限实体表，不带权限点表
            StringBuilder sbEntSql = buildEntitySql();
            // 白名单过滤
            buildWhitelistSql(sbEntSql);
            // 黑名单过滤
            buildNotShowSql(sbEntSql);
            // 进行实体行黑名单过滤
            String appNumber = AppMetadataCache.getAppNumberById(appId);
            // The blacklist for this app's number is inlined as an entity-number NOT IN list.
            String formBlacklist = RunModeServiceHelper.getEntityNumFromBlacklist(appNumber);
            if (StringUtils.isNotEmpty(formBlacklist)) {
                sbEntSql.append(" AND entd.fnumber not in (").append(formBlacklist)
                    .append(')');
            }

            entDS = DB.queryDataSet(algoKeyPrefix + ENT_DS, DBRoute.meta, sbEntSql.toString());
            // 不可分配功能权限的实体
            String forBids = this.permPageCacheUtil.get("forBids");
            // Global forbidden entities and those forbidden under this app id are combined and
            // removed from the entity rows before the join.
            List<String> forBidEntitys = Lists.newArrayListWithExpectedSize(16);
            if (forBids != null) {
                List<String> entities =
                    (List<String>)SerializationUtils.fromJsonString(forBids, List.class);
                forBidEntitys.addAll(entities);
            }
            String appEntityStr = this.permPageCacheUtil.get("forBidAppEntity");
            if (appEntityStr != null) {
                Map<String, List<String>> appEntity = (Map<String, List<String>>)SerializationUtils
                    .fromJsonString(this.permPageCacheUtil.get("forBidAppEntity"), Map.class);
                if (appEntity.get(appId) != null) {
                    forBidEntitys.addAll(appEntity.get(appId));
                }
            }
            if (forBidEntitys.size() > 0) {
                Map<String, Object> filterMap = new HashMap<>(1);
                filterMap.put("valids", forBidEntitys);
                entDS = entDS.filter("entd_num not in valids", filterMap);
            }
            // The entity id is kept for the node id, and the number is kept for the checks and
            // names.
            appEntPermItemDS2 = appEntPermItemDS.join(entDS).on(FUNCPERM_ENTID, ENTD_ID)
                .select(new String[] {BURF_APPID}, new String[] {ENTD_NUM, ENTD_ID}).finish();

            // One placeholder per app id, bound in list order.
            cloudAppDS = DB.queryDataSet(algoKeyPrefix + CLOUD_APP_DS, DBRoute.meta,
                buildCloudAppSql4AddEntityNode(forQueryAppIds).toString(), forQueryAppIds.toArray());

            entityDesignDS = getEntityInfoDs(algoKeyPrefix);
            Map<String, String> entityMap = getEntityMap(entityDesignDS);

            setDataToAppNode(appId, appEntPermItemDS2, cloudAppDS, entityMap);

        } finally {
            PermCommonUtil.closeDataSet(new DataSet[] {bizUnitRelFormDS, bizObjAppDS, entityDesignDS,
                bizObjAppJoinEntityDesignDS, appEntDS, funcPermDS, appEntPermItemDS, entDS, appEntPermItemDS2,
                cloudAppDS, finalDS});
        }
    }

    /**
     * Adds one node per distinct entity number, with this appId in the id even when the row comes
     * from an extension app. Nodes are ordered by the app's tree sequence when one exists,
     * otherwise by localized name.
     */
    private void setDataToAppNode(String appId, DataSet appEntPermItemDS2, DataSet cloudAppDS,
        Map<String, String> entityMap) {
        List<TreeNode> listNode = new ArrayList<>(16);
        DataSet finalDS = appEntPermItemDS2.join(cloudAppDS).on(BURF_APPID, APP_ID)
            .select(new String[] {ENTD_NUM, ENTD_ID}, new String[] {}).finish();
        try {
            Set<String> entityNumSet = new HashSet<>(16);
            while (finalDS.hasNext()) {
                Row row = finalDS.next();
                String entityNum = row.getString(ENTD_NUM);
                // Deduplication happens before the controlled check, so a skipped entity number is
                // not tested twice.
                if (entityNumSet.contains(entityNum)) {
                    continue;
                }
                entityNumSet.add(entityNum);
                if (!isEntityCtrlPerm(entityNum)) {
                    continue;
                }
                HashSet<String> set = new HashSet<>(16);
                if (allPermConfig.get(appId) != null) {
                    set = Sets.newHashSet(allPermConfig.get(appId));
                }
                Set<String> forbidPerms = collectEntityForbidPerms(entityNum, appId);
                if (!PermRelateServiceHelper.hasAssignablePerm(entityNum, appId, set, forbidPerms)) {
                    continue;
                }
                // Example id: entity id 12, number "abc" and app 34 give "12|abc@34#entity".
                // addPermItemNode later parses the same layout.
                String id = row.getString(ENTD_ID) + '|' + entityNum + '@' + appId + NODESUFFIX_ENTITY;
                String name = entityMap.get(entityNum);
                TreeNode entityNode = new TreeNode(appId + NODESUFFIX_APP, id, name, true);

                listNode.add(entityNode);
            }
        } finally {
            if (finalDS != null) {
                finalDS.close();
            }
        }

        if (listNode.size() > 0) {
            // Sequenced entities come first in ascending order, and unsequenced ones
            // (Integer.MAX_VALUE) sort after them. For example, seq {b:1} with entities a, b and c
            // puts b first, then a and c by name.
            Map<String, Integer> permTreeSeq = EntityCtrlServiceHelper.getPermTreeSeq(appId);
            if (permTreeSeq != null) {
                listNode.sort((o1, o2) -> {
                    String id1 = o1.getId();
                    String id2 = o2.getId();
                    Integer index1 = permTreeSeq.get(id1.substring(id1.indexOf('|') + 1, id1.indexOf('@')));
                    Integer index2 = permTreeSeq.get(id2.substring(id2.indexOf('|') + 1, id2.indexOf('@')));
                    if (null == index1) {
                        index1 = Integer.MAX_VALUE;
                    }
                    if (null == index2) {
                        index2 = Integer.MAX_VALUE;
                    }
                    // Only when neither entity has a sequence does the name decide. When one or
                    // both have a sequence, the index comparison is used.
                    if (Integer.MAX_VALUE == index1 && Integer.MAX_VALUE == index2) {
                        Collator cltr =
                            Collator.getInstance(RequestContext.get().getLang().getLocale());
                        return cltr.compare(o1.getText(), o2.getText());
                    } else {
                        return index1.compareTo(index2);
                    }
                });
            } else {
                // Without a sequence map, all entities sort by display text with the request
                // locale's collator.
                Collator cltr = Collator.getInstance(RequestContext.get().getLang().getLocale());
                listNode.sort(new Comparator<TreeNode>() {
                    @Override
                    public int compare(TreeNode o1, TreeNode o2) {
                        return cltr.compare(o1.getText(), o2.getText());
                    }
                });
            }

            this.treeView.addNodes(listNode);
        }
    }

    /**
     * Selects apps whose id is in the given list, with one placeholder per id. For 3 ids the
     * clause ends "( ? , ? , ? )". The id condition is appended to the inner join's ON clause,
     * because this query has no WHERE.
     */
    private StringBuilder buildCloudAppSql4AddEntityNode(List<String> forQueryAppIds) {
        StringBuilder sbCloudAppSql =
            new StringBuilder(16).append("select  app.fid app_id, app.fnumber app_num, app.findustry app_industry ")
                .append(" from t_meta_bizapp app   ")
                .append(" INNER JOIN t_meta_bizcloud cloud ON cloud.FID = app.FBIZCLOUDID   ");
        sbCloudAppSql.append(" AND app.FID in (");
        for (int i = 0; i < forQueryAppIds.size(); i++) {
            // 应用ID作为查询参数传入
            sbCloudAppSql.append(" ? ");
            if (i != forQueryAppIds.size() - 1) {
                sbCloudAppSql.append(',');
            }
        }
        sbCloudAppSql.append(')');
        return sbCloudAppSql;
    }

    /**
     * Adds a NOT IN list from the cached not-show form numbers. For example, ["x","y"] becomes "
     * AND entd.fnumber not in ( 'x', 'y')". Without the cache entry, nothing is added.
     */
    private void buildNotShowSql(StringBuilder sbEntSql) {
        String strNotShowFormNums = this.permPageCacheUtil.get("cache_notshow_formnums");
        if (StringUtils.isNotEmpty(strNotShowFormNums)) {
            List<String> formnums =
                (List<String>)SerializationUtils.fromJsonString(strNotShowFormNums, List.class);
            String strFornum = "";
            StringBuilder strFornumBuilder = new StringBuilder();
            for (String formnum : formnums) {
                strFornumBuilder.append(" '").append(formnum).append("',");
            }
            if (strFornumBuilder.length() > 0) {
                strFornum = strFornumBuilder.toString().substring(0, strFornumBuilder.length() - 1);
            }
            sbEntSql.append(" AND entd.fnumber not in (").append(strFornum).append(')');
        }
    }

    /**
     * Adds an IN list from the cached show form numbers, so that only those entities stay. Without
     * the cache entry, no whitelist applies.
     */
    private void buildWhitelistSql(StringBuilder sbEntSql) {
        String strShowFormNums = this.permPageCacheUtil.get("cache_show_formnums");
        if (StringUtils.isNotEmpty(strShowFormNums)) {
            List<String> formNums =
                (List<String>)SerializationUtils.fromJsonString(strShowFormNums, List.class);
            String strFornum = "";
            StringBuilder strFornumBuilder = new StringBuilder();
            for (String formNum : formNums) {
                strFornumBuilder.append(" '").append(formNum).append("',");
            }
            strFornum = strFornumBuilder.toString().substring(0, strFornumBuilder.toString().length() - 1);
            sbEntSql.append(" AND entd.fnumber in (").append(strFornum).append(')');
        }
    }

    /**
     * Distinct entity ids that own a function permission linked to an existing permission item.
     */
    private DataSet getFuncPermDs(String algoKeyPrefix) {
        return DB.queryDataSet(algoKeyPrefix + FUNC_PERM_DS, DBRoute.permission, "select distinct "
            + "funcperm.FDENTITYTYPEID  funcperm_entid " + "from t_perm_functionperm funcperm  "
            + "INNER JOIN t_perm_permitem permitem  " + "ON permitem.FID = funcperm.FPERMITEMID ");
    }

    /**
     * Entity id, number and name from entity metadata; the number is joined to business-object
     * rows to obtain the id.
     */
    private DataSet getEntityDesignDs(String algoKeyPrefix) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_entitymeta");
        return helper.queryDataSet(algoKeyPrefix + ENTITY_DESIGN_DS, "id ent_id, number ent_num, name");
    }

    /**
     * Entity display names keyed by number. Here ent_id comes from dentityid and ent_num from id.
     */
    private DataSet getEntityInfoDs(String algoKeyPrefix) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_entityinfo");
        return helper.queryDataSet(algoKeyPrefix + ENTITY_DESIGN_DS, "dentityid ent_id, id ent_num, name");
    }

    /**
     * Links each app to business-object numbers. These rows join entity metadata to become
     * app/entity-id pairs.
     */
    private DataSet getBizObjAppDs(String algoKeyPrefix) {
        return DB.queryDataSet(algoKeyPrefix + BIZ_OBJ_APP_DS, DBRoute.permission,
            "SELECT fbizappid entapp_appid, fbizobjid  entapp_entnum FROM t_perm_bizobjapp");
    }

    /**
     * Links each app to form ids, which are matched against function-permission entity ids.
     */
    private DataSet getBizUniRelFormDs(String algoKeyPrefix) {
        return DB.queryDataSet(algoKeyPrefix + BIZ_UNIT_REL_FORM_DS, DBRoute.meta,
            "SELECT fbizappid burf_appid,  fformid burf_formid FROM t_meta_bizunitrelform");
    }

    /**
     * Returns an empty list when the cache has no forbidden apps.
     */
    private List<String> getForBidApps() {
        String forBidAppStr = this.permPageCacheUtil.get(FOR_BID_APPS);
        List<String> forBidApps = Lists.newArrayListWithExpectedSize(16);
        if (HRStringUtils.isNotEmpty(forBidAppStr)) {
            forBidApps = (List<String>)SerializationUtils.fromJsonString(forBidAppStr, List.class);
        }
        return forBidApps;
    }

    /**
     * Returns a condition on burf_appid listing the apps the current user's HR admin groups may
     * manage, plus their extension apps. Forbidden apps and their extensions are excluded. It
     * returns "1=2" when no app remains, so no row passes.
     */
    public static String getHRCondition(List<String> forBidApps) {
        List<String> forbidExtApps = PermFormCommonUtil.getAllExtAppId(Lists.newArrayList(forBidApps));

        HRBaseServiceHelper userAdminGroupServiceHelper = new HRBaseServiceHelper("perm_useradmingroup");
        HRBaseServiceHelper adminGroupServiceHelper = new HRBaseServiceHelper("perm_admingroupapp");

        // Reads the current user's admin groups in the HR domain, with each group's id and level.
        DynamicObject[] userGroupItems = userAdminGroupServiceHelper.queryOriginalArray(
            "usergroup.id,usergroup.level",
            new QFilter[] {new QFilter("user.id", "=", Long.valueOf(RequestContext.get().getCurrUserId()))
                .and("usergroup.isdomain", "=", "1")
                .and("usergroup.domain.number", "=", "hr")});

        // Groups with level 2 are the top-level groups whose app range decides the branch below.
        Set<Long> topAdminGroupIds = Arrays.stream(userGroupItems)
            .filter(it -> it.getInt("usergroup.level") == 2)
            .map(it -> it.getLong("usergroup.id")).collect(Collectors.toSet());

        DynamicObject[] topAGRange = adminGroupServiceHelper.queryOriginalArray("app,usergroup.id",
            new QFilter[] {new QFilter("usergroup.id", "in", topAdminGroupIds).and("app", "not in",
                forbidExtApps)}); // 顶级管理组的应用范围

        // Counts how many top groups have at least one allowed app row.
        int count = (int)Arrays.stream(topAGRange).map(it -> it.getLong("usergroup.id")).distinct().count();

        List<String> appIds;
        // For example, top groups {10, 20} with range rows only for 10 give a count of 1, which is
        // less than 2, so all HR apps are used. A user with no top groups gets 0, which is not
        // less than 0, so the ranges of all their groups are used.
        if (count < topAdminGroupIds.size()) { // 存在未限定应用范围的顶级管理组时，取全部HR应用
            appIds = Lists.newArrayList(EntityCtrlServiceHelper.getHRApps(true));
        } else {
            List<Long> userGroupIds =
                Arrays.stream(userGroupItems).map(it -> it.getLong("usergroup.id")).collect(Collectors.toList());
            DynamicObject[] apps = adminGroupServiceHelper.queryOriginalArray("app",
                new QFilter[] {
                    new QFilter("usergroup.id", "in", userGroupIds).and("app", "not in", forbidExtApps)}); // 用户所属管理组的应用范围

            appIds = Arrays.stream(apps).map(it -> it.getString("app")).collect(Collectors.toList());
        }
        // 去除不可见的应用及其扩展应用
        appIds.removeAll(forbidExtApps);
        // 补充扩展应用
        List<String> finalFilterAppIds = PermFormCommonUtil.getAllExtAppId(appIds);
        // The remaining ids, extended with their extension apps, are quoted and joined. For
        // example, [a, b] becomes " burf_appid in ( 'a','b' )".
        String appIdStr = finalFilterAppIds.stream().map(it -> "'" + it + "'").collect(Collectors.joining(","));
        if (HRStringUtils.isEmpty(appIdStr)) {
            return "1=2";
        }
        return " burf_appid in ( " + appIdStr + " )";
    }

    /**
     * Loads the permission items of one entity under one app. It parses
     * "<entityId>|<entityNum>@<appId>", queries the items in the request locale, hides related and
     * forbidden items, and adds leaf nodes in the stored sequence.
     */
    public void addPermItemNode(String parentNodeId) {
        String langStr = RequestContext.get().getLang().name();
        String entityId = parentNodeId.substring(0, parentNodeId.indexOf('|'));
        String entityNum = parentNodeId.substring(parentNodeId.indexOf('|') + 1, parentNodeId.indexOf('@'));
        String appId = parentNodeId.substring(parentNodeId.indexOf('@') + 1);
        String algoKeyPrefix = this.getClass().getName() + ".addEntityNode.";

        // Items whose numbers are listed as related for this app and entity are hidden. A null or
        // empty list hides nothing.
        List<String> relatedPerm = getRelatedPerm(appId, entityNum);
        DataSet finalDS = null;
        try {
            // permiteml.fid equals permitem.FID through the join, so permiteml_id is the
            // permission item id that the forbidden maps store.
            finalDS = DB.queryDataSet(algoKeyPrefix + FUNC_PERM_DS, DBRoute.permission, "SELECT distinct "
                + "funcperm.fentitytypeid funcperm_entnum, "// 实体编号
                + "funcperm.FDENTITYTYPEID funcperm_entid, " + "funcperm.FID funcperm_id,  "
                + "permiteml.fid permiteml_id, " + "permiteml.fname permiteml_name, " + "permitem.fnumber permitem_num  "
                + "FROM t_perm_functionperm funcperm  " + "INNER JOIN t_perm_permitem permitem "
                + "ON permitem.FID = funcperm.FPERMITEMID  "
                + "INNER JOIN t_perm_permitem_l permiteml ON (permiteml.FID = permitem.FID AND permiteml.FLOCALEID = ?) "
                + "WHERE funcperm.FDENTITYTYPEID = ? ", new Object[] {langStr, entityId});

            List<TreeNode> listNode = new ArrayList<>(20);

            // Both maps are always written by buildForBid, so they are read without null checks.
            Map<String, List<String>> entityPerm =
                (Map<String, List<String>>)SerializationUtils.fromJsonString(this.permPageCacheUtil.get("entityPerm"), Map.class);
            Map<String, Map<String, List<String>>> appEntityPerm = (Map<String, Map<String, List<String>>>)SerializationUtils
                .fromJsonString(this.permPageCacheUtil.get("appEntityPerm"), Map.class);

            while (finalDS.hasNext()) {
                Row row = finalDS.next();
                String permItemId = row.getString(PERMITEML_ID);
                // The function-permission id comes first, so two items never share an id. For
                // example, "88|99@34#permItem".
                String id = new StringBuilder(row.getString(FUNCPERM_ID)).append('|').append(permItemId)
                    .append('@').append(appId).append(NODESUFFIX_PERMITEM).toString(); // fid+"|"+permiteml_id,id不可重复
                String name = row.getString(PERMITEML_NAME);
                String permItemNum = row.getString(PERMITEM_NUM);

                if (CollectionUtils.isEmpty(relatedPerm) || !relatedPerm.contains(permItemNum)) {
                    // An item is shown only if it is neither forbidden for the entity in general
                    // nor forbidden for this entity under this app.
                    if ((!entityPerm.containsKey(entityNum) || !entityPerm.get(entityNum).contains(permItemId))
                        && (!appEntityPerm.containsKey(appId)
                            || !appEntityPerm.get(appId).containsKey(entityNum)
                            || !appEntityPerm.get(appId).get(entityNum).contains(permItemId))) {
                        // Permission items are created as leaves (false), so expanding them loads
                        // nothing.
                        TreeNode permItemNode = new TreeNode(
                            parentNodeId + NODESUFFIX_ENTITY, id, name, false);

                        listNode.add(permItemNode);
                    }
                }
            }
            if (!listNode.isEmpty()) {
                // This is called with the entity number, which is compared to the entitytype
                // column of the function-permission rows.
                sortPermItemSeq(entityNum, listNode);
                this.treeView.addNodes(listNode);
            }
        } finally {
            PermCommonUtil.closeDataSet(new DataSet[] {finalDS});
        }
    }

    /**
     * Orders nodes by the seq stored for their permission item. Items without a seq get
     * Integer.MAX_VALUE and go last, and List.sort is stable, so equal seqs keep their input
     * order.
     */
    public static void sortPermItemSeq(String entityId, List<TreeNode> listNode) {
        HRBaseServiceHelper funcPermHelper = new HRBaseServiceHelper("perm_functionperm");
        // When an item appears more than once, the merge function returns its first argument, so
        // the value already in the map is kept.
        Map<String, Integer> permItemSeq = funcPermHelper
            .queryOriginalCollection("entitytype,permitem,seq",
                new QFilter[] {new QFilter("entitytype", "=", entityId)})
            .stream().collect(Collectors.toMap(it -> it.getString("permitem"), it -> it.getInt("seq"),
                (newVal, oldVal) -> newVal));
        listNode.sort(new Comparator<TreeNode>() {
            @Override
            public int compare(TreeNode o1, TreeNode o2) {
                String o1Id = o1.getId();
                String o2Id = o2.getId();

                // Takes the segment between '|' and '@'. For "88|99@34#permItem" this gives "99",
                // the permission item id.
                String o1PermId = o1Id.substring(o1Id.indexOf('|') + 1, o1Id.indexOf('@'));
                String o2PermId = o2Id.substring(o2Id.indexOf('|') + 1, o2Id.indexOf('@'));
                Integer o1PermSeq = permItemSeq.getOrDefault(o1PermId, Integer.MAX_VALUE);
                Integer o2PermSeq = permItemSeq.getOrDefault(o2PermId, Integer.MAX_VALUE);
                return o1PermSeq.compareTo(o2PermSeq);
            }
        });
    }

    private DataSet getBizunitrelformDs(String algoKeyPrefix) {
        return DB.queryDataSet(algoKeyPrefix + BIZ_UNIT_REL_FORM_DS, DBRoute.meta,
            "SELECT fbizappid burf_appid, fformid  burf_formid FROM t_meta_bizunitrelform");
    }

    private void setDataToEntityNode(String parentNodeId, String appId, DataSet appEntPermItemDS2,
        DataSet cloudAppDS) {
        DataSet finalDS = appEntPermItemDS2.join(cloudAppDS).on(BURF_APPID, APP_ID)
            .select(new String[] {FUNCPERM_ID, PERMITEML_ID, PERMITEML_NAME, PERMITEM_NUM}, new String[] {APP_ID})
            .finish();
        try {
            Map<String, String> permItemMap = new HashMap<>(16);
            List<TreeNode> listNode = new ArrayList<>(16);
            while (finalDS.hasNext()) {
                Row row = finalDS.next();
                String id =
                    new StringBuilder(row.getString(FUNCPERM_ID)).append('|').append(row.getString(PERMITEML_ID))
                        .append('@').append(appId).append(NODESUFFIX_PERMITEM).toString();
                String name = row.getString(PERMITEML_NAME);
                String permItemNum = row.getString(PERMITEM_NUM);
                permItemMap.put(id, permItemNum);
                TreeNode permItemNode = new TreeNode(parentNodeId + NODESUFFIX_ENTITY, id, name, false);
                listNode.add(permItemNode);
            }

            if (listNode.size() > 0) {
                sortTree(permItemMap, listNode);
            }
        } finally {
            if (finalDS != null) {
                finalDS.close();
            }
        }
    }

    /**
     * Turns a JSON list into a NOT IN condition. For example, ["a","b"] with column "col" gives
     * "col not in ('a','b')". It returns null for an empty string or a null list.
     */
    public static String buildEntityForBidFilterStr(String forBidsStr, String colName) {
        if (HRStringUtils.isEmpty(forBidsStr)) {
            return null;
        }

        List<String> forBids = (List<String>)SerializationUtils.fromJsonString(forBidsStr, List.class);

        if (forBids == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(colName).append(" not in (");
        for (String entityId : forBids) {
            sb.append('\'').append(entityId).append("',");
        }

        return sb.substring(0, sb.length() - 1) + ')';
    }

    /**
     * Reads the cached map of app id to entity number to permission numbers. It returns null when
     * the cache entry, the app or the entity is absent.
     */
    public List<String> getRelatedPerm(String appId, String entityId) {
        String allRelatedPerms = this.permPageCacheUtil.get("AllRelatedPerms");
        if (HRStringUtils.isEmpty(allRelatedPerms)) {
            return null;
        }
        Map<String, Map<String, List<String>>> entityPermMap =
            (Map<String, Map<String, List<String>>>)SerializationUtils.fromJsonString(allRelatedPerms, Map.class);
        if (entityPermMap.get(appId) == null || entityPermMap.get(appId).get(entityId) == null) {
            return null;
        }
        return entityPermMap.get(appId).get(entityId);
    }

    /**
     * Stores the related-permission map for getRelatedPerm. An empty map is not stored, so a value
     * cached earlier is not replaced by it.
     */
    public void buildAllRelatedPerm() {

        Map<String, Map<String, Set<String>>> entityPermMap = PermRelateServiceHelper.buildAllRelatedPerm();
        if (!CollectionUtils.isEmpty(entityPermMap)) {
            this.permPageCacheUtil.put("AllRelatedPerms", SerializationUtils.toJsonString(entityPermMap));
        }
    }

    /**
     * 功能权限过滤 SQL
     */
    private String buildFuncPermSql() {
        return "select distinct " + "funcperm.FDENTITYTYPEID funcperm_entid, funcperm.FID funcperm_id,  "
            + "permiteml.fid permiteml_id, permiteml.fname permiteml_name, " + "permitem.fnumber permitem_num "
            + "FROM t_perm_functionperm funcperm  " + "INNER JOIN t_perm_permitem permitem "
            + "ON permitem.FID = funcperm.FPERMITEMID  "
            + "INNER JOIN t_perm_permitem_l permiteml ON (permiteml.FID = permitem.FID AND permiteml.FLOCALEID = ?) ";
    }

    /**
     * Non-template entities with FTYPE '0'. The whitelist, not-show and blacklist conditions are
     * appended to this base.
     */
    private StringBuilder buildEntitySql() {
        return new StringBuilder(16).append(" select entd.FID entd_id, entd.fnumber entd_num ")
            .append(" from t_meta_entitydesign entd ").append(" where entd.FISTEMPLATE =  '0' ")
            .append(" AND entd.FTYPE = '0' "); // 增加主实体过滤
    }

    private void sortTree(Map<String, String> permItemMap, List<TreeNode> listNode) {
        listNode.sort(new Comparator<TreeNode>() {
            @Override
            public int compare(TreeNode o1, TreeNode o2) {
                String id1 = o1.getId();
                String id2 = o2.getId();
                String permItemNum1 = permItemMap.get(id1);
                String permItemNum2 = permItemMap.get(id2);
                return permItemNum1.compareTo(permItemNum2);
            }
        });
        this.treeView.addNodes(listNode);
    }
}
