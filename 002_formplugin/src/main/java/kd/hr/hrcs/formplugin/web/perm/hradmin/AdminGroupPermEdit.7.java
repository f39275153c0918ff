package kd.hr.hrcs.formplugin.web.perm.hradmin;

import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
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
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.bean.AdminGroupOrgSearchBean;
import kd.bos.permission.formplugin.plugin.AdminGroupPermPlugin;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.enums.EnumPermBusiType;
import kd.bos.permission.log.helper.PermAdminLogHelper;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.extpoint.permission.hradmi.AdminGroupPermSubBO;
import kd.hr.hbp.business.extpoint.permission.hradmi.IAdminGroupPermSubPlugin;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.servicehelper.HRCloudServiceHelper;

/**
 * Edit-form plugin for admin-group permissions. It also implements IAdminGroupPermSubPlugin, so
 * beforeSave and doSave report their outcome through the page-cache key saveValidateFlag.
 */
public class AdminGroupPermEdit extends HRDataBaseEdit implements TreeNodeQueryListener, TreeNodeClickListener,
    TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener, IAdminGroupPermSubPlugin {

  /**
   * Log entries from this class appear under AdminGroupPermPlugin.
   */
  private static final Log logger = LogFactory.getLog(AdminGroupPermPlugin.class);

  private Map<String, String> bizUnitNodeMap;
  private Map<String, String> allOrgNameMap;
  private Map<String, String> orgPatternTypeMap;

  @Override
  public void itemClick(ItemClickEvent evt) {
    String itemKey = evt.getItemKey();
    if ("btn_save".equals(itemKey)) {
      // Clears the flag so an outcome from an earlier click is not read as this one. beforeSave
      // writes "false" on failed checks, and doSave writes the save result.
      getView().getPageCache().put("saveValidateFlag", null);

      DynamicObject dataEntity = getModel().getDataEntity(true);
      long adminGroupId = dataEntity.getLong("usergroup");
      String langStr = RequestContext.get().getLang().name();
      String preData = "";
      if (PermCommonUtil.isEnablePermLog()) {
        // The before-image is taken ahead of any save so the log can hold the prior state. When
        // permission logging is off, preData stays empty and nothing is cached.
        preData = PermAdminLogHelper.adminGroupPermSaveImage(adminGroupId, langStr, false, null);
        getPageCache().put("preData", preData);
      }

      // 提示弹窗前调用After
      HRPluginProxy<IAdminGroupPermSubPlugin> proxy = new HRPluginProxy<>(this,
          IAdminGroupPermSubPlugin.class,
          "kd.hr.hrcs.formplugin.web.perm.hradmin.AdminGroupPermEdit#itemClick", null);
      List<Boolean> results = proxy.callAfter(plugin -> plugin.afterItemClickBeforePopup(evt));
      // Saving continues only when results is non-empty and every entry is TRUE. An empty list, a
      // null or a FALSE from any sub-plugin ends the click here without confirming.
      if (CollectionUtils.isEmpty(results) || results.stream()
          .anyMatch(rs -> rs == null || Boolean.FALSE.equals(rs))) {
        return;
      }

      boolean confirm = confirm(dataEntity);
      // afterConfirm runs here only when confirm returns false. preData is passed along for
      // logging.
      if (!confirm) {
        afterConfirm(dataEntity, preData, itemKey);
      }
    }
  }

  @Override
  public boolean beforeSave(AdminGroupPermSubBO bo) {
    IDataModel model = bo.getModel();
    IFormView view = bo.getView();
    DynamicObject dataEntity = model.getDataEntity(true);
    // The checks short-circuit in this order: name, required data, lock. Once one fails, the later
    // ones are not evaluated. Every failure records a failed operation log.
    if (this.nameExisted() || !dataRequiredVerify(dataEntity) || isLock()) {
      this.writeOpLog(false);
      // 校验不通过存入pageCache缓存
      view.getPageCache().put("saveValidateFlag", Boolean.FALSE.toString());
      return false;
    }
    return true;
  }

  @Override
  public void doSave(AdminGroupPermSubBO bo) {
    IFormView view = bo.getView();
    boolean isSuccess = this.save();

    // 保存结果存入pageCache缓存
    String value = String.valueOf(isSuccess);
    // Stores "true" or "false" from save so the result can be read after the extension-point
    // calls.
    view.getPageCache().put("saveValidateFlag", value);
  }

  /**
   * 名称不能为空且不能重复
   *
   * @return 名称为空或已存在时返回true
   */
  private boolean nameExisted() {
    DynamicObject dataEntity = getModel().getDataEntity();
    long adminGroupId = dataEntity.getLong("usergroup");
    String name = dataEntity.getString("name");
    // A blank name counts as "existed" so the caller blocks the save. The user sees the empty-name
    // tip instead.
    if (HRStringUtils.isBlank(name)) {
      getView().showTipNotification(ResManager.loadKDString("名称不能为空。", "AdminGroupPermEdit_39",
          "hrmp-hrcs-formplugin", new Object[0]));
      return true;
    }
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_admingroup");
    DynamicObject temp = serviceHelper
        .queryOriginalOne("id,name", new QFilter("name", "=", name));
    // A match with the group's own id passes, so re-saving an unchanged name is allowed. Only
    // another group holding the name blocks the save.
    if (null != temp && adminGroupId != temp.getLong("id")) {
      getView()
          .showTipNotification(
              ResManager.loadKDString("名称已存在。", "AdminGroupPermEdit_35", "hrmp-hrcs-formplugin",
                  new Object[0]));
      return true;
    }
    return false;
  }

  @ExcludeFromJacocoGeneratedReport
  private void adminGroupPermSave2PermLog(String op, String opbtn, String opItemId,
      String opItemNumber, String opItemName, String preData, String afterData) {
    // Any failure while building or writing the log entry is logged and swallowed, so permission
    // logging never interrupts the caller.
    try {
      String appId = getView().getFormShowParameter().getAppId();
      String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
      String formNum = getModel().getDataEntityType().getName();
      Map<String, Object> map = new HashMap<>();
      map.put("number", PermLogUtil.getPermLogFnumber());
      map.put("busi_type", EnumPermBusiType.ADMINGROUPPERM_SAVE.getBusiType());
      map.put("cloud_id", cloudId);
      map.put("app_id", BizAppServiceHelp.getAppIdByFormNum(formNum));
      map.put("form_identity", formNum);
      map.put("op", op);
      map.put("opbtn", opbtn);
      map.put("interface_method",
          "kd.bos.permission.formplugin.plugin.AdminGroupPermPlugin.adminGroupPermSave2PermLog");
      map.put("op_item_id", opItemId);
      map.put("op_item_number", opItemNumber);
      map.put("op_item_name", opItemName);
      map.put("pre_data", preData);
      map.put("after_data", afterData);
      List<Map<String, Object>> list = new ArrayList<>();
      list.add(map);
      BDLogInfo logInfo = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
      BDLogHelper.addBDLog(logInfo);
    } catch (Exception e) {
      logger.error(
          "AdminGroupPermPlugin.adminGroupPermSave2PermLog error, opItemNumber:{}", opItemNumber,
          e);
    }
  }

  /**
   * 按管理组查询组织，一次性查询出所有的组织，按组织长编码排序<br/>
   *
   * @param adminGroupId
   * @param orgViewType
   * @param isLeftTree 是否是左树
   * @return 组织数据
   */
  private List<String> queryOrgLongNumberByAdminGroupId(Long adminGroupId, String orgViewType,
      boolean isLeftTree) {
    // Runs before the query because the row handler below reads orgPatternTypeMap and
    // allOrgNameMap.
    initBizUnitMap();
    String originOrgDataCacheKey = "";
    // 01为行政视图, 11为业务视图, 业务视图构造缓存key
    if (!orgViewType.equals("01")) {
      if (orgViewType.equals("11")) {
        originOrgDataCacheKey = adminGroupId + "_BizDatas";
      }
    }
    StringBuilder sql = new StringBuilder();
    // 管理组id为0时查询全部组织
    if (adminGroupId.longValue() == 0) {
      sql.append(" SELECT os.forgid, os.flongnumber, org.fnumber, org.forgpatternid FROM t_org_org org ")
          .append(" INNER JOIN t_org_structure os ON org.fid = os.forgid ")
          .append(" WHERE org.fenable = '1' AND os.fisfreeze = '0' ")
          .append(" AND EXISTS(SELECT 1 FROM t_org_viewschema ov WHERE ov.fid = os.fviewid AND ov.FTREETYPE = '")
          .append(orgViewType).append("' AND ov.FISDEFAULT = '1') ");
    } else {
      Set<Long> orgIdSet = this.filterHROrgIds(adminGroupId);
      sql.append(" SELECT os.forgid, os.flongnumber, org.fnumber, org.forgpatternid ")
          .append(" FROM ").append("  t_org_org org ")
          .append(" INNER JOIN t_org_structure os ON org.fid = os.forgid ");
      // With no orgs assigned, fid = 0 keeps the WHERE clause well formed, since an empty IN list
      // would not be.
      if (CollectionUtils.isEmpty(orgIdSet)) {
        sql.append(" WHERE  org.fid = 0 ");
      } else {
        sql.append("WHERE  org.fid in ").append(splitId(orgIdSet));
      }
      // 当前为左树查询
      if (isLeftTree) {
        sql.append(" AND  org.fenable = '1' ").append(" AND os.fisfreeze = '0' ");
      }
      sql.append(" AND EXISTS (SELECT 1 FROM t_org_viewschema ov WHERE ov.fid = os.fviewid AND ov.FTREETYPE = '")
          .append(orgViewType).append("' AND ov.FISDEFAULT = '1') ");
    }
    // 数据库查询结果
    List<String> orgData = DB.query(DBRoute.basedata, sql.toString(), new ResultSetHandler<List<String>>() {
      @Override
      public List<String> handle(ResultSet rs) throws SQLException {
        // 分别存放1.组织的id_name_longNumber；2.组织id和orgAndLongNumber的关系；3.搜索数据源
        List<String> result = new ArrayList<>(1000);
        Map<String, String> orgNodeMap = new HashMap<>(1000);
        List<AdminGroupOrgSearchBean> dataSource = new ArrayList<>(1000);
        while (rs.next()) {
          boolean isCorporateOrg = false;
          String orgPatternId = rs.getString(4);
          String patternType = orgPatternTypeMap.get(orgPatternId);
          // Pattern types "1" and "2" both mark the org as corporate. Any other value, including a
          // pattern missing from the map, gives false.
          if ("1".equals(patternType) || "2".equals(patternType)) {
            isCorporateOrg = true;
          }

          String orgId = rs.getString(1);
          // Replacing '!' with a space turns "A!B!C" into "A B C". Both sorting and the search
          // beans use this spaced form.
          String longNumber = rs.getString(2).replace('!', ' ');
          String number = rs.getString(3);
          String orgName = '(' + number + ") " + allOrgNameMap.get(orgId);

          // Each row becomes id_split_name_split_longNumber_split_corporateFlag_split_number, e.g.
          // "100_split_(01) Head_split_A B_split_true_split_01". orgDataSort reads the long number
          // at index 2 and treats entries with fewer than five parts as equal.
          String orgAndLongNumber = orgId + "_split_" + orgName + "_split_" + longNumber + "_split_" +
              isCorporateOrg + "_split_" + number;

          result.add(orgAndLongNumber);
          orgNodeMap.put(orgId, orgAndLongNumber);
          dataSource.add(new AdminGroupOrgSearchBean(orgId, orgName, longNumber, isCorporateOrg,
                  orgAndLongNumber, number));
        }

        // Which page-cache keys are written depends on the tree and view. bizUnitNodeMap and
        // bizLeftSource are filled only by the left business-view tree.
        if (isLeftTree && orgViewType.equals("11")) {
          // 当前处于业务视图的左树查询
          bizUnitNodeMap = orgNodeMap;
          getPageCache().put("bizUnitNodeMap", SerializationUtils.toJsonString(bizUnitNodeMap));
          getPageCache().put("bizLeftSource", SerializationUtils.toJsonString(dataSource));
        } else if (!isLeftTree && orgViewType.equals("11")) {
          // 当前处于业务视图的右树查询
          getPageCache().put("bizRightSource", SerializationUtils.toJsonString(dataSource));
        } else {
          // 当前是行政树的查询
          getPageCache().put("adminRightSource", SerializationUtils.toJsonString(dataSource));
        }

        return result;
      }
    });

    // 根据组织的longNumber排序
    orgDataSort(orgData);
    // 原始组织数据存入缓存
    getPageCache().put(originOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
    return orgData;
  }

  private Set<Long> filterHROrgIds(Long adminGroupId) {
    HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_admingroupfile");
    DynamicObject[] orgDyns = helper
        .queryOriginalArray("org", new QFilter[]{new QFilter("admingroup", "=", adminGroupId)});
    return Arrays.stream(orgDyns).map(el -> el.getLong("org")).collect(Collectors.toSet());
  }

  /**
   * Builds an SQL id list in set iteration order, e.g. {3, 7} gives "(3,7)". Callers check for an
   * empty set first, because that would yield "()".
   */
  private String splitId(Set<Long> idSet) {
    List arrayList = Lists.newArrayList(idSet);
    StringBuilder sql = new StringBuilder("(");
    int size = arrayList.size();
    for (int idx = 0; idx < size; ++idx) {
      sql.append(arrayList.get(idx));
      if (idx < size - 1) {
        sql.append(',');
      }
    }
    return sql + ")";
  }

  /**
   * Sorts in place by plain string comparison of the long number. For example, "A B" sorts before
   * "A B C", and "10" sorts before "9".
   */
  private void orgDataSort(List<String> orgData) {
    orgData.sort(new Comparator<String>() {
      @Override
      public int compare(String org1, String org2) {
        String[] orgFromArr = org1.split("_split_");
        String[] orgToArr = org2.split("_split_");
        if (orgFromArr.length < 5 || orgToArr.length < 5){
          return 0;
        }
        String longNumber1 = orgFromArr[2];
        String longNumber2 = orgToArr[2];
        return longNumber1.compareTo(longNumber2);
      }
    });
  }

  /**
   * 查询可分配的APP，按SEQ、父应用id排序<br/>
   *
   * @param treeView
   * @param adminGroupId
   * @param isTopTree
   * @return 可分配的应用范围
   */
  private Set<String> queryAssignableAppRange(String treeView, Long adminGroupId,
      boolean isTopTree) {
    String langName = RequestContext.get().getLang().name();
    String algoPrefixKey = this.getClass().getName() + ".queryAssignableAppRange.";
    DataSet cloudAppDS = null, adminAppDS = null, finalDS = null;
    try {
      StringBuilder sbCloudAppSql = new StringBuilder()
          .append(
              "SELECT t.cloudl_id, t.cloudl_name, t.cloud_seq, t.app_id, t.app_name, t.app_seq, t.temp_id, t.finheritpath FROM ")
          .append(
              "(SELECT DISTINCT cloudl.fid cloudl_id, cloudl.fname cloudl_name, cloud.fseq cloud_seq, a.fmasterid app_id, b.fname app_name, a.fseq app_seq, a.fid temp_id, a.finheritpath ")
          .append("FROM t_meta_bizapp a JOIN t_meta_bizapp_l b ON (a.fid = b.fid and b.flocaleid = ?) ")
          .append(
              "JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = a.fbizcloudid AND cloudl.flocaleid = ?) ")
          .append("JOIN t_meta_bizcloud cloud ON cloud.FID = cloudl.FID ")
          .append(
              "WHERE NOT EXISTS (SELECT 1 FROM t_meta_appruntime c WHERE (a.fid = c.fid OR a.fmasterid = c.fid) AND c.falluserapp = '1') ")
          .append("AND a.fdeploystatus = '2' ").append("AND a.falluserapp = '0' ")
          .append("AND a.fmasterid <> ' ' ")
          .append("AND a.fid NOT IN (SELECT a.fparentid FROM t_meta_bizapp a) ")
          .append("AND cloud.fid != '83bfebc800000bac' ").append("UNION ")
          .append(
              "SELECT DISTINCT cloudl.fid cloudl_id, cloudl.fname cloudl_name, cloud.fseq cloud_seq, a.fid app_id, b.fname app_name, a.fseq app_seq, a.fmasterid temp_id, a.finheritpath ")
          .append("FROM t_meta_bizapp a JOIN t_meta_bizapp_l b ON (a.fid = b.fid AND b.flocaleid = ?) ")
          .append(
              "JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = a.fbizcloudid AND cloudl.flocaleid = ?) ")
          .append("JOIN t_meta_bizcloud cloud ON cloud.FID = cloudl.FID ")
          .append("WHERE a.fmasterid = ' ' ")
          .append("AND a.fid NOT IN (select a.fparentid from t_meta_bizapp a) ")
          .append("AND a.fdeploystatus = '2' ").append("AND a.falluserapp = '0' ")
          .append("AND cloud.fid != '83bfebc800000bac' ").append(") t ");

      // The cloud filter is appended first because its result decides whether the app filter
      // starts with WHERE or AND.
      boolean hasCloudFilter = appendCloudFilter(sbCloudAppSql);
      appendAppFilter(sbCloudAppSql, hasCloudFilter);
      sbCloudAppSql.append(" order by t.cloud_seq, t.app_seq, t.finheritpath desc ");
      cloudAppDS = DB.queryDataSet(algoPrefixKey + ".cloudAppDS", DBRoute.meta, sbCloudAppSql.toString(),
              new Object[]{langName, langName, langName, langName});

      // 只保留人力应用云
      Set<String> allHRCloudId = HRCloudServiceHelper.getAllHRCloudId();
      Map<String, Object> map = new HashMap<>(1);
      map.put("allHRCloudId", allHRCloudId);
      // Keeps only rows whose cloud is an HR cloud. The id set is passed as a named parameter of
      // the filter expression.
      cloudAppDS = cloudAppDS.filter("cloudl_id in allHRCloudId", map);
      finalDS = null;

      /* 非顶部树时按管理组的应用过滤 */
      if (!isTopTree) {
        String adminAppEntrySql = "SELECT paae.fappid paae_appid FROM t_perm_admingroupapp paae where paae.fusergroupid = ? ";
        adminAppDS = DB.queryDataSet(algoPrefixKey + ".adminAppDS", DBRoute.permission, adminAppEntrySql,
                new Object[]{adminGroupId});
        // The join keeps only apps assigned to this admin group. The select drops finheritpath and
        // temp_id, and the join result is re-ordered by cloud and app sequence.
        finalDS = cloudAppDS.join(adminAppDS).on("app_id", "paae_appid")
                .select(new String[]{"cloudl_id", "cloudl_name", "cloud_seq", "app_id", "app_name", "app_seq"},
                new String[0])
                .finish().orderBy(new String[]{"cloud_seq", "app_seq"});
      } else {
        finalDS = cloudAppDS;
      }

      Set<String> appRange = new HashSet<>(16);
      Set<String> appIds = new HashSet<>(100);

      /* 应用树装载云和应用的名称，否则只装载id，按应用去重 */
      if ("apptree".equals(treeView)) {
        while (finalDS.hasNext()) {
          Row row = finalDS.next();
          String appId = row.getString("app_id");
          if (appIds.contains(appId)) {
            continue;
          }
          String info = row.getString("cloudl_id") + "|" + row.getString("cloudl_name") + "|" + appId
              + "|" + (StringUtils.isNotEmpty(row.getString("app_name")) ? row.getString("app_name")
              : row.getString("app_id"));
          appRange.add(info);
          appIds.add(appId);
        }
      } else {
        while (finalDS.hasNext()) {
          Row row = finalDS.next();
          String appId = row.getString("app_id");
          if (appIds.contains(appId)) {
            continue;
          }
          String info = row.getString("cloudl_id") + "|" + appId;
          appRange.add(info);
          appIds.add(appId);
        }
      }
      return appRange;
    } finally {
      // close resultset
      PermCommonUtil.closeDataSet(new DataSet[]{cloudAppDS, adminAppDS, finalDS});
    }
  }

  /**
   * Merges the run-mode app blacklist with the standard blacklist, wrapping each standard id in
   * quotes, e.g. 'a','b'. The standard list is modified in place. Nothing is appended when both
   * are empty.
   */
  private void appendAppFilter(StringBuilder sb, boolean hasCloudFilter) {
    StringBuilder app = new StringBuilder();
    String appIdBlackList = RunModeServiceHelper.getAppIdFromBlacklist();
    if (StringUtils.isNotEmpty(appIdBlackList)) {
      app.append(appIdBlackList);
    }
    List<String> appIdsBlackListFromStd = PermFormCommonUtil.getAppIdsFromStdBlackList();
    if (!CollectionUtils.isEmpty(appIdsBlackListFromStd)) {
      for (int i = 0; i < appIdsBlackListFromStd.size(); i++) {
        appIdsBlackListFromStd.set(i, "'" + appIdsBlackListFromStd.get(i) + "'");
      }
      String appIds = String.join(",", appIdsBlackListFromStd);
      if (StringUtils.isNotEmpty(appIds)) {
        if (StringUtils.isNotEmpty(app.toString())) {
          app.append(',').append(appIds);
        } else {
          app.append(appIds);
        }
      }
    }
    String appStr = app.toString();
    if (StringUtils.isNotEmpty(appStr)) {
      if (hasCloudFilter) {
        sb.append(" AND");
      } else {
        sb.append(" WHERE");
      }
      sb.append(" t.app_id NOT IN (").append(appStr).append(')');
    }
  }

  /**
   * Builds the cloud blacklist the same way as the app filter. It returns true only when it has
   * appended a WHERE clause.
   */
  private boolean appendCloudFilter(StringBuilder sb) {
    StringBuilder cloud = new StringBuilder();
    String cloudIdBlackList = RunModeServiceHelper.getCloudIdsFromBlackList();
    if (StringUtils.isNotEmpty(cloudIdBlackList)) {
      cloud.append(cloudIdBlackList);
    }
    List<String> cloudIdsBlackListFromStd = PermFormCommonUtil.getCloudIdsFromStdBlackList();
    if (!CollectionUtils.isEmpty(cloudIdsBlackListFromStd)) {
      for (int i = 0; i < cloudIdsBlackListFromStd.size(); i++) {
        cloudIdsBlackListFromStd.set(i, "'" + cloudIdsBlackListFromStd.get(i) + "'");
      }
      String cloudIds = String.join(",", cloudIdsBlackListFromStd);
      if (StringUtils.isNotEmpty(cloudIds)) {
        if (StringUtils.isNotEmpty(cloud.toString())) {
          cloud.append(',').append(cloudIds);
        } else {
          cloud.append(cloudIds);
        }
      }
    }
    String cloudStr = cloud.toString();
    if (StringUtils.isNotEmpty(cloudStr)) {
      sb.append(" WHERE t.cloudl_id NOT IN (").append(cloudStr).append(')');
      return true;
    }
    return false;
  }
}
