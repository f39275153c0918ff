/*
 * Rebuilds a three-level cloud, application and entity tree for the prompt page, filtered by an
 * entity name search. The search finds metadata entities whose localized name contains the text,
 * among the HR apps and their deployed, visible extensions. It files each entity under its master
 * app and then under that master's deepest extension. It then loads only those apps and their
 * visible clouds, and adds nodes whose ids carry the prefixes "1_split_", "2_split_" and
 * "3_split_", hanging under the root "1010". The root builder and the deepest-extension helpers
 * are also public for other callers.
 */
package kd.hr.hrcs.formplugin.web.prompt.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.hr.hbp.business.servicehelper.HRAppServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRCloudServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

@ExcludeFromJacocoGeneratedReport
public class HRPromptTreeSearchServiceHelper {

    /**
     * 按搜索关键字重建云-应用-实体三级树
     */
    public static void reBuildTreeBySearchKey(TreeView treeView, String searchText) {
        // 构造树型数据
        // 1、清空构建树
        treeView.deleteAllNodes();
        // 2、查询实体列表
        List<Map<String, String>> entities = getEntitiesBySearchKey(searchText);
        // 3、查询筛选的列表ID
        Set<String> appIds = entities.stream().map(entity -> entity.get("appId")).collect(Collectors.toSet());
        // 4、查询对应的应用列表
        List<Map<String, String>> apps = getAppsByIds(appIds);
        // 5、查询筛选的云ID列表
        Set<String> cloudIds = apps.stream().map(app -> app.get("cloudId")).collect(Collectors.toSet());
        // Each level is narrowed to the ids referenced by the level below, so a cloud or app
        // appears only when some matching entity points to it.
        List<Map<String, String>> clouds = getCloudsByIds(cloudIds);
        // 6、构造树
        addTreeNodeByLists(treeView, clouds, apps, entities);
    }

    /**
     * The fixed id "1010" must match the parent id that addTreeNodeByLists gives to cloud nodes.
     * The caption is the localized "全部" resource.
     */
    public static TreeNode buildRootNode() {
        String rootName = ResManager.loadKDString("全部", "HREntityTreeListPlugin_0", "hrmp-hrcs-formplugin",
            new Object[0]);
        TreeNode rootNode = new TreeNode("", "1010", rootName, true);
        rootNode.setIsOpened(true);
        return rootNode;
    }

    /**
     * Parentage is expressed only through id strings, and all lower levels go in one addNodes
     * call. For example, app "X" in cloud "C" becomes node "2_split_X" under "1_split_C". The
     * prefixes keep nodes from different levels apart when a cloud, an app and an entity share the
     * same raw id.
     */
    private static void addTreeNodeByLists(TreeView treeView, List<Map<String, String>> clouds, List<Map<String, String>
        > apps, List<Map<String, String>> entitys) {
        // 二、构造根节点
        TreeNode rootNode = buildRootNode();
        treeView.addNode(rootNode);
        // 3.1 构造一级子节点
        if (CollectionUtils.isEmpty(clouds)) {
            return;
        }
        List<TreeNode> childNodeList = Lists.newArrayListWithExpectedSize(clouds.size());
        for (Map<String, String> cloud : clouds) {
            String id = "1_split_" + cloud.get("id");
            TreeNode node = new TreeNode("1010", id, cloud.get("name"), true);
            node.setIsOpened(true);
            childNodeList.add(node);
        }
        // 3.2 构造二级子节点
        for (Map<String, String> app : apps) {
            String id = "2_split_" + app.get("id");
            String parentId = "1_split_" + app.get("cloudId");
            TreeNode node = new TreeNode(parentId, id, app.get("name"), true);
            node.setIsOpened(true);
            childNodeList.add(node);
        }
        // 3.3 构造三级子节点
        for (Map<String, String> entity : entitys) {
            String id = "3_split_" + entity.get("id");
            String parentId = "2_split_" + entity.get("appId");
            // Entity nodes are leaves (last argument false) and are not opened, unlike cloud and
            // app nodes.
            TreeNode node = new TreeNode(parentId, id, entity.get("name"), false);
            childNodeList.add(node);
        }
        treeView.addNodes(childNodeList);
    }

    private static List<Map<String, String>> getEntitiesBySearchKey(String searchText) {
        List<String> originAppIdList = HRAppServiceHelper.getSortedHRAppIds();
        Set<String> allAppId = getAllAppId(originAppIdList);
        // App ids are inlined as quoted literals through list2JoinStr, while the language and the
        // LIKE pattern are bound parameters. Only non-template bill, base, dynamic and mobile form
        // models are searched, with names taken in the request language.
        String sql = " select a.fdentityid,b.fname,a.fbizappid,c.fmasterid,c.finheritpath from t_meta_mainentityinfo" + " a "
            + " left join t_meta_mainentityinfo_l b on (a.fid = b.fid and b.flocaleid=?) " + " left join " +
            "t_meta_bizapp c on c.fid = a.fbizappid " + " where a.fbizappid in (" + list2JoinStr(new HashSet<>(allAppId))
            + ") and a.fmodeltype in (" + "'BillFormModel', 'BaseFormModel', 'DynamicFormModel', " + "'MobileFormModel'"
            + ") " + " and a.fistemplate = '0' and b.fname like ? ";
        // The blacklist string is appended directly inside "not in (...)", so it must already be a
        // SQL value list.
        String entityBlacklist = RunModeServiceHelper.getEntityIdFromBlacklist();
        if (HRStringUtils.isNotEmpty(entityBlacklist)) {
            sql += " and a.fdentityid not in (" + entityBlacklist + ")";
        }
        String langStr = RequestContext.get().getLang().name();
        // The search text is wrapped in % for a contains match, e.g. "emp" becomes "%emp%".
        Object[] params = {langStr, '%' + searchText + '%'};
        List<Map<String, String>> result = DB.query(DBRoute.meta, sql, params, rs -> {
            List<Map<String, String>> tempResult = Lists.newArrayListWithExpectedSize(16);
            Set<String> appIdSet = Sets.newHashSetWithExpectedSize(16);
            while (rs.next()) {
                String id = rs.getString("fdentityid");
                String bizAppId = rs.getString("fbizappid");
                String masterId = rs.getString("fmasterid");
                Map<String, String> entityMap = Maps.newHashMapWithExpectedSize(3);
                entityMap.put("id", id);
                entityMap.put("name", rs.getString("fname"));
                // An entity of an extension app is filed under the app's master (fmasterid);
                // otherwise it keeps its own app id.
                if (!StringUtils.isEmpty(masterId)) {
                    entityMap.put("appId", masterId);
                } else {
                    entityMap.put("appId", bizAppId);
                }
                appIdSet.add(entityMap.get("appId"));
                tempResult.add(entityMap);
            }
            // Extensions of the collected master apps are loaded, and each entity's appId is
            // replaced by the deepest extension of its master. For example, with extensions E1
            // (inheritpath length 10) and E2 (length 20) of master M, appId M becomes E2. Ids with
            // no extension are left unchanged.
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
            QFilter qFilter = new QFilter("masterid", "in", appIdSet);
            DynamicObject[] apps = serviceHelper.query("id,inheritpath,masterid", new QFilter[]{qFilter});
            Map<String, String[]> deepestExtMap = Maps.newHashMapWithExpectedSize(16);
            for (DynamicObject app : apps) {
                String id = app.getString("id");
                String masterId = app.getString("masterid");
                String inheritPath = app.getString("inheritpath");
                if (!StringUtils.isEmpty(masterId)) {
                    findDeepestExtAndReplace(id, masterId, inheritPath, deepestExtMap);
                }
            }
            tempResult.forEach(map -> {
                String[] ext = deepestExtMap.get(map.get("appId"));
                if (ext != null) {
                    map.put("appId", ext[0]);
                }
            });
            return tempResult;
        });
        return result;
    }

    /**
     * Keeps only apps with deploystatus "2" that are outside the app blacklist; the cloud id is
     * read through the bizcloud reference.
     */
    private static List<Map<String, String>> getAppsByIds(Set<String> appIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
        QFilter qFilter = new QFilter("id", "in", appIds);
        qFilter.and(new QFilter("deploystatus", "=", "2"))
            .and(new QFilter("id", "not in", RunModeServiceHelper.getAppBlacklist().keySet()));
        DynamicObject[] apps = serviceHelper.query("id,inheritpath,masterid,name,bizcloud", new QFilter[]{qFilter});
        List<Map<String, String>> result = new ArrayList<>(16);
        for (DynamicObject app : apps) {
            String id = app.getString("id");
            Map<String, String> appMap = Maps.newHashMapWithExpectedSize(3);
            appMap.put("id", id);
            appMap.put("name", app.getString("name"));
            appMap.put("cloudId", app.getString("bizcloud.id"));
            result.add(appMap);
        }
        return result;
    }

    /**
     * Loads visible, non-blacklisted clouds from the given ids, named in the request language and
     * ordered by the HR cloud sort list.
     */
    private static List<Map<String, String>> getCloudsByIds(Set<String> cloudIds) {
        List<String> cloudIdSortList = HRCloudServiceHelper.getAllHRCommonCloudIdsSort();
        String cloudIdStr = list2JoinStr(cloudIds);
        String sql = "select a.fid,b.fname from t_meta_bizcloud a " + " left join t_meta_bizcloud_l b " + "on " +
            "(a.fid=b.fid and b.flocaleid=?) " + " where a.fid in (" + cloudIdStr + ") and a.fvisible='1' ";
        String cloudBlacklist = RunModeServiceHelper.getCloudIdsFromBlackList();
        if (HRStringUtils.isNotEmpty(cloudBlacklist)) {
            sql += " and a.fid not in (" + cloudBlacklist + ")";
        }
        String langStr = RequestContext.get().getLang().name();
        Object[] params = {langStr};
        List<Map<String, String>> result = DB.query(DBRoute.meta, sql, params, rs -> {
            List<Map<String, String>> tempResult = new ArrayList<>(16);
            while (rs.next()) {
                Map<String, String> cloudMap = Maps.newHashMapWithExpectedSize(3);
                cloudMap.put("id", rs.getString("fid"));
                cloudMap.put("name", rs.getString("fname"));
                tempResult.add(cloudMap);
                // indexOf gives -1 for clouds missing from the sort list, so they come before the
                // listed ones. Sorting after each row leaves the same order as one final sort.
                tempResult.sort(Comparator.comparing(x -> cloudIdSortList.indexOf(x.get("id"))));
            }
            return tempResult;
        });
        return result;
    }

    /**
     * Builds a quoted, comma-separated list for a SQL IN clause, e.g. {"a","b"} becomes "'a',
     * 'b'". Empty input yields "''" so "in ('')" stays valid SQL.
     */
    public static String list2JoinStr(Collection<String> list) {
        if (CollectionUtils.isEmpty(list)) {
            return "''";
        }
        return list.stream().map(str -> "'" + str + "'").collect(Collectors.joining(", "));
    }

    /**
     * Starts from the HR app ids and adds the visible, deployed apps whose masterid is one of
     * them, i.e. their extensions.
     */
    private static Set<String> getAllAppId(List<String> originAppIdList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
        DynamicObject[] results = serviceHelper.query("id,masterid,inheritpath",
            new QFilter[]{new QFilter("masterid", "in", originAppIdList), new QFilter("visible", "=", true),
                new QFilter("deploystatus", "=", "2")});
        Set<String> originAppIdSet = Sets.newHashSet(originAppIdList);
        for (DynamicObject result : results) {
            originAppIdSet.add(result.getString("id"));
        }
        return originAppIdSet;
    }

    /**
     * 记录主应用下继承路径最深的扩展应用
     */
    public static void findDeepestExtAndReplace(String id, String masterId, String inheritPath, Map<String, String[]> extMap) {
        // Stores, per master, the pair [extension id, inheritPath]. A strictly longer path
        // replaces the stored pair, so on a tie the first one seen is kept. inheritPath must not
        // be null, because its length is read.
        String[] ext = extMap.get(masterId);
        if (ext != null) {
            if (ext[1].length() < inheritPath.length()) {
                ext[0] = id;
                ext[1] = inheritPath;
            }
        } else {
            extMap.put(masterId, new String[]{id, inheritPath});
        }
    }

    /**
     * Apps with a master only update extMap with the deepest extension, while master apps (empty
     * masterId) go into appIdSet.
     */
    public static void addAppIdByTree(String id, String masterId, String inheritPath, Set<String> appIdSet, Map<String
        , String[]> extMap) {
        if (!StringUtils.isEmpty(masterId)) {
            // 获取主应用id下扩展路径最深的子应用
            findDeepestExtAndReplace(id, masterId, inheritPath, extMap);
        } else {
            appIdSet.add(id);
        }
    }

}
