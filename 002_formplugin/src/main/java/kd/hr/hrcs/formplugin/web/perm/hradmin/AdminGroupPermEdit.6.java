package kd.hr.hrcs.formplugin.web.perm.hradmin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.formplugin.bean.AdminGroupOrgSearchBean;
import kd.bos.permission.formplugin.bean.AdminGroupSysSearchBean;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.extpoint.permission.hradmi.AdminGroupPermSubBO;
import kd.hr.hbp.business.extpoint.permission.hradmi.IAdminGroupPermSubPlugin;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * Form plugin for editing an admin group's permissions. Apps, business units and permission items
 * move between a candidate tree and a selected tree. Pending changes are kept in the page cache as
 * JSON sets of ids.
 */
public class AdminGroupPermEdit extends HRDataBaseEdit
  implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener, IAdminGroupPermSubPlugin
{
  /**
   * Maps a business-unit node id to its org record: fields joined by "_split_", with the org id
   * first and the long number third.
   */
  private Map<String, String> bizUnitNodeMap;
  /**
   * Looked up by entity number when a new entity bean is built in addSys.
   */
  private Map<String, String> sysNodeNameMap;
  
  private void removeSelApp()
  {
    TreeView tv = (TreeView)getControl("selectedapptree");
    List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
    if (CollectionUtils.isEmpty(checkedNodeIds)) {
      getView().showTipNotification(
        ResManager.loadKDString("请先选择“已选应用”节点。", "AdminGroupPermEdit_17", "hrmp-hrcs-formplugin", new Object[0]), Integer.valueOf(2000));
      return;
    }
    IPageCache pageCache = getPageCache();
    // The change flags are set before the ids are parsed, so they are set even when no checked
    // node is an app node.
    getPageCache().put("dataChanged", "true");
    pageCache.put("app_change", "true");
    pageCache.put("bu_change", "true");
    pageCache.put("bu_redrawn", "true");
    Set<String> removeIds = new HashSet(16);
    for (String nodeId : checkedNodeIds) {
      // Only app nodes are collected; other checked nodes, such as cloud nodes, are skipped.
      if (nodeId.startsWith("app#"))
      {
        // 35 is the char code of '#'. A node id "app#<app>|<cloud>" becomes "<cloud>|<app>"; for
        // example "app#a1|c1" gives "c1|a1". The last '|' must come after the last '#', or
        // substring throws.
        int app = nodeId.lastIndexOf(35);
        int cloud = nodeId.lastIndexOf('|');
        String appSub = nodeId.substring(app + 1, cloud);
        String cloudSub = nodeId.substring(cloud + 1);
        removeIds.add(cloudSub + "|" + appSub);
      }
    }
    // After this pair of calls, each removed id is out of the pending-add set and in the
    // pending-delete set. addApp does the reverse, so an id sits in only one of the two sets.
    updateAddCache(removeIds, false, "app_add_ids");
    updateDelCache(removeIds, true, "app_del_ids");
    rebuildAppRightTree(false, removeIds);
  }
  
  private void addApp()
  {
    TreeView tv = (TreeView)getControl("apptree");
    List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
    if (CollectionUtils.isEmpty(checkedNodeIds)) {
      getView().showTipNotification(
        ResManager.loadKDString("请先选择“待选应用”节点。", "AdminGroupPermEdit_18", "hrmp-hrcs-formplugin", new Object[0]), Integer.valueOf(2000));
      return;
    }
    IPageCache pageCache = getPageCache();
    getPageCache().put("dataChanged", "true");
    pageCache.put("app_change", "true");
    pageCache.put("bu_change", "true");
    pageCache.put("bu_redrawn", "true");
    Set<String> addIds = new HashSet(16);
    for (String nodeId : checkedNodeIds) {
      if (nodeId.startsWith("app#"))
      {
        // Same parsing as in removeSelApp: "app#a1|c1" gives "c1|a1".
        int app = nodeId.lastIndexOf(35);
        int cloud = nodeId.lastIndexOf('|');
        String appSub = nodeId.substring(app + 1, cloud);
        String cloudSub = nodeId.substring(cloud + 1);
        addIds.add(cloudSub + "|" + appSub);
      }
    }
    updateAddCache(addIds, true, "app_add_ids");
    updateDelCache(addIds, false, "app_del_ids");
    rebuildAppRightTree(true, addIds);
    // Only the candidate tree needs unchecking. The selected tree is rebuilt from scratch in
    // rebuildAppRightTree.
    tv.uncheckNodes(checkedNodeIds);
  }
  
  private void rebuildAppRightTree(boolean isAdd, Set<String> apps)
  {
    IPageCache pageCache = getPageCache();
    String appDataStr = (String)pageCache.get("Current_AppData");
    Set<String> appData = new HashSet(16);
    if (StringUtils.isNotEmpty(appDataStr)) {
      appData = (Set)SerializationUtils.fromJsonString(appDataStr, Set.class);
    }
    if (isAdd) {
      appData.addAll(apps);
    } else {
      appData.removeAll(apps);
    }
    pageCache.put("Current_AppData", SerializationUtils.toJsonString(appData));
    TreeView tv = (TreeView)getControl("selectedapptree");
    long level = getModel().getDataEntity().getLong("level");
    // The selected tree is cleared and redrawn from Current_AppData. When no app is left, a common
    // root node is added first.
    tv.deleteAllNodes();
    if (appData.size() == 0)
    {
      TreeNode commonRightRootNode = getCommonRightRootNode(level);
      tv.addNode(commonRightRootNode);
    }
    long adminGroupId = getModel().getDataEntity().getLong("usergroup");
    buildSelectedAppTree(Long.valueOf(adminGroupId), Long.valueOf(level));
  }
  
  private void removeSelOrg(Long adminGroupId, Long level, String viewType)
  {
    String noticeMsg = null;
    String rightNodeIdCacheKey = null;
    String toDelIdCacheKey = null;
    String toAddIdCacheKey = null;
    String modelChangeKey = null;
    // The cache keys and notice text are assigned only for viewType "11".
    if (viewType.equals("11"))
    {
      noticeMsg = 
        ResManager.loadKDString("请先选择“已选业务单元”节点。", "AdminGroupPermEdit_19", "hrmp-hrcs-formplugin", new Object[0]);
      rightNodeIdCacheKey = "orgTreeRightNodeIds";
      toDelIdCacheKey = "biz_del_ids";
      toAddIdCacheKey = "biz_add_ids";
      modelChangeKey = "biz_change";
    }
    String rightNodeIds = (String)getPageCache().get(rightNodeIdCacheKey);
    if (StringUtils.isEmpty(rightNodeIds))
    {
      getView().showTipNotification(noticeMsg);
      return;
    }
    Set<String> rightNodeIdSets = (Set)SerializationUtils.fromJsonString(rightNodeIds, Set.class);
    // An empty cached set is treated the same as a missing one: the user only gets the notice.
    if (rightNodeIdSets.size() == 0)
    {
      getView().showTipNotification(noticeMsg);
      return;
    }
    getPageCache().put("dataChanged", "true");
    getPageCache().put(modelChangeKey, "true");
    
    updateAddCache(rightNodeIdSets, false, toAddIdCacheKey);
    updateDelCache(rightNodeIdSets, true, toDelIdCacheKey);
    
    // Drops the removed orgs from both the working org list and the right-tree data source before
    // the tree is redrawn from them.
    deleteEntryByList(adminGroupId, rightNodeIdSets, viewType);
    
    buildSelectedOrgTree(adminGroupId, viewType, level.longValue());
    
    // The cached selection points at nodes that were just removed, so it is cleared.
    getPageCache().remove(rightNodeIdCacheKey);
  }
  
  private void deleteEntryByList(Long adminGroupId, Set<String> toDeleteIds, String viewType)
  {
    IPageCache pageCache = getPageCache();
    String currentOrgDataCacheKey;
    String orgSourceKey;
    if ("11".equals(viewType)) {
      currentOrgDataCacheKey = adminGroupId + "_current_BizDatas";
      orgSourceKey = "bizRightSource";
    } else {
      currentOrgDataCacheKey = adminGroupId + "_current_AdminOrgDatas";
      orgSourceKey = "adminRightSource";
    }
    List<AdminGroupOrgSearchBean> dataSource = 
      SerializationUtils.fromJsonStringToList((String)pageCache.get(orgSourceKey), AdminGroupOrgSearchBean.class);
    String orgDataStr = (String)getPageCache().get(currentOrgDataCacheKey);
    List<String> orgData;
    if (StringUtils.isNotEmpty(orgDataStr)) {
      orgData = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
    } else {
      // With no working copy cached yet, the group's stored org list is the starting point.
      orgData = (List)queryOrgLongNumberByAdminGroupId(adminGroupId, viewType, false);
    }    Iterator<String> it = orgData.iterator();
    while (it.hasNext())
    {
      String data = (String)it.next();
      // Each entry is "_split_"-joined with the org id first. Entries with an empty id are kept.
      String orgId = data.split("_split_")[0];
      if((StringUtils.isNotEmpty(orgId)) &&(toDeleteIds.contains(orgId))) {
          it.remove();
      }
    }
    dataSource.removeIf(bean -> toDeleteIds.contains(bean.getId()));
    
    pageCache.put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
    pageCache.put(orgSourceKey, SerializationUtils.toJsonString(dataSource));
  }
  
  private void addOrg(Long adminGroupId, Long level, String viewType)
  {
    String treeViewKey = null;
    String noticeMsg = null;
    String rootTreeNodeCacheKey = null;
    String leftNodeIdCacheKey = null;
    String rightNodeIdCacheKey = null;
    String toDelIdCacheKey = null;
    String toAddIdCacheKey = null;
    String modelChangeKey = null;
    if (viewType.equals("11"))
    {
      treeViewKey = "orgtree";
      noticeMsg = 
        ResManager.loadKDString("请先选择“待选业务单元”节点。", "AdminGroupPermEdit_20", "hrmp-hrcs-formplugin", new Object[0]);
      rootTreeNodeCacheKey = "orgTreeLeftRoot";
      leftNodeIdCacheKey = "orgTreeLeftNodeIds";
      rightNodeIdCacheKey = "orgTreeRightNodeIds";
      toDelIdCacheKey = "biz_del_ids";
      toAddIdCacheKey = "biz_add_ids";
      modelChangeKey = "biz_change";
    }
    String leftNodeIdCacheJson = (String)getPageCache().get(leftNodeIdCacheKey);
    if (StringUtils.isEmpty(leftNodeIdCacheJson))
    {
      getView().showTipNotification(noticeMsg, Integer.valueOf(2000));
      return;
    }
    Set<String> leftNodeIds = (Set)SerializationUtils.fromJsonString(leftNodeIdCacheJson, Set.class);
    if (leftNodeIds.size() == 0)
    {
      getView().showTipNotification(noticeMsg, Integer.valueOf(2000));
      return;
    }
    getPageCache().put("dataChanged", "true");
    getPageCache().put(modelChangeKey, "true");
    
    updateAddCache(leftNodeIds, true, toAddIdCacheKey);
    updateDelCache(leftNodeIds, false, toDelIdCacheKey);
    
    // Both selections are cleared, because the moved nodes no longer match either cached
    // selection.
    getPageCache().remove(leftNodeIdCacheKey);
    getPageCache().remove(rightNodeIdCacheKey);
    
    adjustEntry(adminGroupId, leftNodeIds, true, viewType);
    
    buildSelectedOrgTree(adminGroupId, viewType, level.longValue());
    
    TreeView tree = (TreeView)getControl(treeViewKey);
    List<String> checkedNodeIdList = tree.getTreeState().getCheckedNodeIds();
    tree.uncheckNodes(checkedNodeIdList);
    
    // The cached left root is saved back unchecked, so a later redraw from the cache shows no
    // stale checks.
    TreeNode rootTreeNode = (TreeNode)SerializationUtils.fromJsonString(
      (String)getPageCache().get(rootTreeNodeCacheKey), TreeNode.class);
    rootTreeNode.setCheckable(false);
    List<TreeNode> children = rootTreeNode.getChildren();
    uncheckChildNodes(children);
    getPageCache().put(rootTreeNodeCacheKey, SerializationUtils.toJsonString(rootTreeNode));
  }
  
  private void adjustEntry(Long adminGroupId, Set<String> nodeIds, boolean isAdd, String viewType)
  {
    IPageCache pageCache = getPageCache();
    // The result of this call is not used.
    RequestContext.get().getLang().name();
    // These keys and the map are always the business-unit ones; viewType is only passed through to
    // the fallback query.
    String currentOrgDataCacheKey = adminGroupId + "_current_BizDatas";
    Map<String, String> orgNodeMap = this.bizUnitNodeMap;
    String orgSourceKey = "bizRightSource";
    String orgDataStr = (String)pageCache.get(currentOrgDataCacheKey);
    List<String> orgData;
    if (StringUtils.isNotEmpty(orgDataStr)) {
      orgData = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
    } else {
      orgData = (List)queryOrgLongNumberByAdminGroupId(adminGroupId, viewType, false);
    }    List<AdminGroupOrgSearchBean> dataSource = SerializationUtils.fromJsonStringToList(
      (String)pageCache.get(orgSourceKey), AdminGroupOrgSearchBean.class);
    // When isAdd is false, orgData and dataSource are written back unchanged.
    if (isAdd)
    {
      Set<String> orgDataSet = new HashSet(orgData);
      for (String nodeId : nodeIds)
      {
        // Every node id needs an entry in bizUnitNodeMap, or split fails on null.
        String info = (String)orgNodeMap.get(nodeId);
        // Set.add returns false for an org already present, so no second bean is added to
        // dataSource.
        boolean success = orgDataSet.add(info);
        if (success)
        {
          String[] details = info.split("_split_");
          // Only five-field records become beans. Field 3 is parsed as a boolean: "true" in any
          // case gives true, anything else false.
          if (details.length == 5) {
            dataSource.add(
              new AdminGroupOrgSearchBean(details[0], details[1], details[2], Boolean.parseBoolean(details[3]), info, details[4]));
          }
        }
      }
      orgData = new ArrayList(orgDataSet);
      // Sorts by the long number (field 2) as a string, so "01!02" comes before "01!03", and "10"
      // before "9". Records with fewer than five fields compare equal to anything.
      orgData.sort((org1, org2) -> {
        String[] orgFromArr = org1.split("_split_");
        String[] orgToArr = org2.split("_split_");
        if ((orgFromArr.length >= 5) && (orgToArr.length >= 5))
        {
          String longNumber1 = orgFromArr[2];
          String longNumber2 = orgToArr[2];
          return longNumber1.compareTo(longNumber2);
        }
        return 0;
      });
    }
    pageCache.put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
    pageCache.put(orgSourceKey, SerializationUtils.toJsonString(dataSource));
  }
  
  private void removeSys()
  {
    TreeView tv = (TreeView)getControl("selectedsystree");
    List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
    if (CollectionUtils.isEmpty(checkedNodeIds))
    {
      getView().showTipNotification(
        ResManager.loadKDString("请先选择“已分配权限”节点。", "AdminGroupPermEdit_21", "hrmp-hrcs-formplugin", new Object[0]), Integer.valueOf(2000));
      return;
    }
    IPageCache pageCache = getPageCache();
    getPageCache().put("dataChanged", "true");
    pageCache.put("sys_change", "true");
    // Keyed by "<app>|<entity>"; each value is an AdminGroupSysSearchBean serialized as JSON.
    Map<String, String> dataSource = (Map)SerializationUtils.fromJsonString((String)pageCache.get("sysRightSource"), Map.class);
    Map<String, List<String>> entityPermItems = new HashMap(16);
    Set<String> removeIds = new HashSet(16);
    for (String nodeId : checkedNodeIds) {
      if (nodeId.startsWith("permitem#"))
      {
        // "permitem#<item>@<entity>|<app>" becomes "<app>|<entity>|<item>"; for example
        // "permitem#view@e1|a1" gives "a1|e1|view". The id needs '#', then '@', then '|', in that
        // order.
        int permItem = nodeId.lastIndexOf(35);
        int entity = nodeId.lastIndexOf('@');
        int app = nodeId.lastIndexOf('|');
        String permItemSub = nodeId.substring(permItem + 1, entity);
        String entitySub = nodeId.substring(entity + 1, app);
        String appSub = nodeId.substring(app + 1);
        removeIds.add(appSub + "|" + entitySub + "|" + permItemSub);
        ((List)entityPermItems.computeIfAbsent(appSub + "|" + entitySub, k -> new ArrayList(10))).add(permItemSub);
      }
    }
    for (Map.Entry<String, List<String>> entry : entityPermItems.entrySet())
    {
      String appEntity = (String)entry.getKey();
      List<String> permItems = (List)entry.getValue();
      String source = (String)dataSource.get(appEntity);
      AdminGroupSysSearchBean bean = 
        (AdminGroupSysSearchBean)SerializationUtils.fromJsonString(source, AdminGroupSysSearchBean.class);
      // Equal sizes are taken to mean every item of the entity was removed, so the whole entry is
      // dropped. This assumes the checked items are distinct and all present in the bean.
      if (bean.getPermItems().size() == permItems.size())
      {
        dataSource.remove(appEntity);
      }
      else
      {
        bean.getPermItems().removeAll(permItems);
        dataSource.put(appEntity, SerializationUtils.toJsonString(bean));
      }
    }
    getPageCache().put("sysRightSource", SerializationUtils.toJsonString(dataSource));
    
    updateAddCache(removeIds, false, "sys_add_ids");
    updateDelCache(removeIds, true, "sys_del_ids");
    
    rebuildSysRightTree(false, removeIds);
  }
  
  private void addSys()
  {
    TreeView tv = (TreeView)getControl("systree");
    List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
    if (CollectionUtils.isEmpty(checkedNodeIds))
    {
      getView().showTipNotification(
        ResManager.loadKDString("请先选择“可分配权限”节点。", "AdminGroupPermEdit_22", "hrmp-hrcs-formplugin", new Object[0]), Integer.valueOf(2000));
      return;
    }
    IPageCache pageCache = getPageCache();
    getPageCache().put("dataChanged", "true");
    pageCache.put("sys_change", "true");
    Map<String, String> dataSource = (Map)SerializationUtils.fromJsonString((String)pageCache.get("sysRightSource"), Map.class);
    Map<String, List<String>> entityPermItems = new HashMap(16);
    Set<String> addIds = new HashSet(16);
    for (String nodeId : checkedNodeIds) {
      if (nodeId.startsWith("permitem#"))
      {
        // Same parsing as in removeSys.
        int permItem = nodeId.lastIndexOf(35);
        int entity = nodeId.lastIndexOf('@');
        int app = nodeId.lastIndexOf('|');
        String permItemSub = nodeId.substring(permItem + 1, entity);
        String entitySub = nodeId.substring(entity + 1, app);
        String appSub = nodeId.substring(app + 1);
        
        String mainId = appSub + "|" + entitySub + "|" + permItemSub;
        addIds.add(mainId);
        
        ((List)entityPermItems.computeIfAbsent(appSub + "|" + entitySub, k -> new ArrayList(10))).add(permItemSub);
      }
    }
    for (Map.Entry<String, List<String>> entry : entityPermItems.entrySet())
    {
      String appEntity = (String)entry.getKey();
      // The entity number is the text after the last '|' of "<app>|<entity>".
      String entityNum = appEntity.substring(appEntity.lastIndexOf('|') + 1);
      List<String> permItems = (List)entry.getValue();
      String source = (String)dataSource.get(appEntity);
      // The first items for an entity create a new bean. Later items are appended to the existing
      // bean's list.
      if (StringUtils.isEmpty(source))
      {
        AdminGroupSysSearchBean bean = new AdminGroupSysSearchBean(appEntity, (String)this.sysNodeNameMap.get(entityNum), permItems);
        dataSource.put(appEntity, SerializationUtils.toJsonString(bean));
      }
      else
      {
        AdminGroupSysSearchBean bean = (AdminGroupSysSearchBean)SerializationUtils.fromJsonString(source, AdminGroupSysSearchBean.class);
        bean.getPermItems().addAll(permItems);
        dataSource.put(appEntity, SerializationUtils.toJsonString(bean));
      }
    }
    getPageCache().put("sysRightSource", SerializationUtils.toJsonString(dataSource));
    
    updateAddCache(addIds, true, "sys_add_ids");
    updateDelCache(addIds, false, "sys_del_ids");
    
    rebuildSysRightTree(true, addIds);
    
    tv.uncheckNodes(checkedNodeIds);
  }
  
  private void rebuildSysRightTree(boolean isAdd, Set<String> perms)
  {
    IPageCache pageCache = getPageCache();
    String adminGroupPermStr = (String)pageCache.get("Current_SysData");
    Set<String> adminGroupPerm = new HashSet(16);
    if (StringUtils.isNotEmpty(adminGroupPermStr)) {
      adminGroupPerm = (Set)SerializationUtils.fromJsonString(adminGroupPermStr, Set.class);
    }
    if (isAdd) {
      adminGroupPerm.addAll(perms);
    } else {
      adminGroupPerm.removeAll(perms);
    }
    pageCache.put("Current_SysData", SerializationUtils.toJsonString(adminGroupPerm));
    TreeView tv = (TreeView)getControl("selectedsystree");
    tv.deleteAllNodes();
    // An empty selection shows the common root placeholder instead of a permission tree.
    if (adminGroupPerm.size() == 0)
    {
      long level = getModel().getDataEntity().getLong("level");
      TreeNode commonRightRootNode = getCommonRightRootNode(level);
      tv.addNode(commonRightRootNode);
    }
    else
    {
      getSelectPermRootNode(tv, adminGroupPerm, getSelectSysRootNodeText(), false);
    }
  }
  
  /**
   * Adds ids to the set under cacheKey, or removes them from it. The cache is written only when
   * the set actually changed.
   */
  private void updateAddCache(Set<String> ids, boolean isAdd, String cacheKey)
  {
    String toAddIdsJson = (String)getPageCache().get(cacheKey);
    Set<String> toAddIdSet = new HashSet(16);
    if (StringUtils.isNotEmpty(toAddIdsJson)) {
      toAddIdSet = (Set)SerializationUtils.fromJsonString(toAddIdsJson, Set.class);
    }
    boolean idsChanged = false;
    if (isAdd) {
      idsChanged = toAddIdSet.addAll(ids);
    } else {
      idsChanged = toAddIdSet.removeAll(ids);
    }
    if (idsChanged) {
      getPageCache().put(cacheKey, SerializationUtils.toJsonString(toAddIdSet));
    }
  }
  
  /**
   * The same logic as updateAddCache, applied to the pending-delete set: isDelete adds the ids,
   * false removes them.
   */
  private void updateDelCache(Set<String> ids, boolean isDelete, String cacheKey)
  {
    String toDeleteIdsJson = (String)getPageCache().get(cacheKey);
    Set<String> toDeletegIdSet = new HashSet(16);
    if (StringUtils.isNotEmpty(toDeleteIdsJson)) {
      toDeletegIdSet = (Set)SerializationUtils.fromJsonString(toDeleteIdsJson, Set.class);
    }
    boolean idsChanged = false;
    if (isDelete) {
      idsChanged = toDeletegIdSet.addAll(ids);
    } else {
      idsChanged = toDeletegIdSet.removeAll(ids);
    }
    if (idsChanged) {
      getPageCache().put(cacheKey, SerializationUtils.toJsonString(toDeletegIdSet));
    }
  }
  
  public void afterSave(AdminGroupPermSubBO bo) {}
}
