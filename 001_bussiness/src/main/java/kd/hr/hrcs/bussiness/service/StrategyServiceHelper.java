/*
 * Reads and writes management-relationship strategies for admin orgs. Each strategy is a header in
 * hrcs_orgstrategy or hrcs_empstrategy with entry rows per business field, and every method
 * reaches them through the shared static HRBaseServiceHelper instances. Enabling splits orgs into
 * ones that already have a header, which are re-run through StrategyHandleServiceHelper, and new
 * ones, which go 500 at a time into addStrategyByNewOrg and then into saveStrategyOfNew for
 * employee and then org strategies. sysnSubOrgStrategy compares a parent's old and new entries by
 * business field and pushes the new HR business unit to child and project entries. Writes run
 * under TX.required, and logs and change messages go to pool threads after saving.
 */
package kd.hr.hrcs.bussiness.service;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.StrategyChangeInfo;
import kd.hr.hrcs.bussiness.servicehelper.HRBUExtServiceHelper;
import kd.hr.hrcs.bussiness.strategy.InitStrategyService;
import kd.hr.hrcs.bussiness.strategy.StrategyApiServiceHelper;
import kd.hr.hrcs.bussiness.strategy.StrategyChangeServiceHelper;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 组织关系策略ServiceHelper
 */
@ExcludeFromJacocoGeneratedReport
public class StrategyServiceHelper {

  /**
   * Header helper for employee strategies, shared by every employee lookup and save here;
   * saveStrategyOfNew picks it when its type argument is "1".
   */
  public static final HRBaseServiceHelper EMP_STRATEGY_HELPER = new HRBaseServiceHelper("hrcs_empstrategy");
  public static final HRBaseServiceHelper ORG_STRATEGY_HELPER = new HRBaseServiceHelper("hrcs_orgstrategy");

  /**
   * Entry-table helper for employee strategies, queried with STRATEGYENTRY_QUERY_STR and filtered
   * by orgteam, bussinessfield.id, sourceorg or entry id depending on the method.
   */
  private static final HRBaseServiceHelper EMP_STRATEGY_ENTRY_HELPER = new HRBaseServiceHelper("hrcs_empstrentry");

  private static final HRBaseServiceHelper ORG_STRATEGY_ENTRY_HELPER = new HRBaseServiceHelper("hrcs_orgstrentry");
  /**
   * Admin org structure rows, read only by getStructOrgByOrgIdList to return parent org, long
   * number and level for a set of orgs.
   */
  private static final HRBaseServiceHelper ADMIN_ORG_STRUCT_HELPER = new HRBaseServiceHelper("haos_adminorgstruct");
  private static final HRBaseServiceHelper ADMIN_ORG_HELPER = new HRBaseServiceHelper("haos_adminorghr");
  /**
   * Strategy type records in hrcs_strategy, one per business field and strategy type code.
   */
  private static final HRBaseServiceHelper STRATEGY_HELPER = new HRBaseServiceHelper("hrcs_strategy");
  /**
   * Dotted path into the business field reference, so filters compare the referenced id rather
   * than the reference object.
   */
  private static final String FIELD_BUSSINESSFIELD_ID = "bussinessfield.id";

  private static final String FIELD_ORGTEAM_ID = "orgteam.id";

  /**
   * Header field list; the entryentity.* paths make each returned header carry its entry rows,
   * which the save and disable methods then iterate and edit.
   */
  public static final String STRATEGYBYORGS_QUERY_STR =
      "id, orgteam, inheritedorg, hrbu, sourceorg, strategytype, status, enable,"
          + "effdt, effectivedate,changetype, modifytime, modifier, "
          + "entryentity.id,entryentity.entryhrbu,entryentity.entryinheritedorg, "
          + "entryentity.entryenable,entryentity.entryorgteam,entryentity.bussinessfield, "
          + "entryentity.strategyentrytype,entryentity.entrysourceorg, entryeffdt, "
          + "entryentity.entrydefstrategy, defstrategytype,entryentity.entrychangetype";

  /**
   * Field list for rows of the separate entry tables, which hold orgteam, hrbu, sourceorg and
   * bussinessfield directly instead of under entryentity.
   */
  public static final String STRATEGYENTRY_QUERY_STR =
      "orgteam, strategy, inheritedorg, hrbu, classname,"
          + "sourceorg, strategytype, enable, effdt, modifytime, modifier, bussinessfield, "
          + "strategyentrytype";

  /**
   * Wider header plus entry field list, used only by the two AllFields queries, which also need
   * columns such as masterid, leffdt, sourceentry and entrystrategy.
   */
  public static final String STRATEGYBYORGS_ALL_FEILDS = "id, number,name,status,creator,modifier,"
      + "enable,createtime,modifytime,masterid,disabler,disabledate,index,issyspreset,simplename,"
      + "description,inheritedorg,effdt,defstrategytype,leffdt,sourceorg,hrbu,orgteam,inittype,changetype,"
      + "effectivedate,entryentity.id,entryentity.entryhrbu,entryentity.entryinheritedorg,"
      + "entryentity.entryenable,entryentity.entryorgteam,entryentity.bussinessfield,"
      + "entryentity.strategyentrytype,entryentity.entrysourceorg, entryentity.entryeffdt,"
      + "entryentity.entrydefstrategy, entryentity.defstrategytype,"
      + "entryentity.entrychangetype,entryentity.entryleffdt,entryentity.sourceentry,entryentity.entrystrategy";

  /**
   * Built with Arrays.asList, so the list is fixed-size: set works but add or remove throws
   * UnsupportedOperationException.
   */
  protected static final List<Long> ORG_STRATEGY_BIZ_TYPE_LIST = Arrays.asList(1050L, 1010L, 1020L, 1030L, 1040L,
      1380L, 1390L, 1400L, 1410L, 1420L, 1430L, 1440L, 1450L, 1460L, 1980L,
      1060L, 1120L, 1180L, 1240L, 1300L, 1360L, 1070L, 1080L, 1090L, 1100L, 1110L, 1120L, 1470L, 1480L, 1490L,
      1500L, 1510L, 1520L, 1530L, 1540L, 1550L, 1560L, 1130L, 1140L, 1150L, 1160L, 1170L, 1180L, 1570L, 1580L,
      1590L, 1600L, 1610L, 1620L, 1630L, 1640L, 1650L, 1660L);
  private static final Log LOGGER = LogFactory.getLog(StrategyServiceHelper.class);

  /**
   * Route for the raw SQL in the two company lookups, which read the t_haos_* tables directly
   * instead of going through the entity helpers.
   */
  private static final DBRoute DB_ROUTE_HAOS = new DBRoute("hr");

  /**
   * Name of the header's entry collection; the save, disable and sync methods read and edit
   * entries through it.
   */
  private static final String FIELD_ENTRYENTITY = "entryentity";
  private static final String FIELD_ENTRY_ENABLE = "entryenable";
  /**
   * Entry field stamped by the history-save methods with the caller's change type, and set to "0"
   * when a strategy is disabled.
   */
  private static final String FIELD_ENTRY_CHANGE_TYPE = "entrychangetype";

  /**
   * 查询主表单根据组织和启用状态
   */
  public static DynamicObject getEmpStrategyByOrg(Object orgId) {
    // The two filters in the array are ANDed, so only an enabled header for this org can come
    // back.
    QFilter orgFilter = new QFilter("orgteam", "=", orgId);
    QFilter enableFilter = new QFilter("enable", "=", "1");

    return EMP_STRATEGY_HELPER.queryOne(STRATEGYBYORGS_QUERY_STR, new QFilter[] {orgFilter, enableFilter});
  }

  /**
   * 查询人员策略主表单根据组织id数组和策略启用用状态
   */
  public static DynamicObject[] getEmpStrategyByOrg(Object[] orgIds) {
    // Array form of the lookup above; an org without an enabled header simply contributes nothing
    // to the result array.
    QFilter orgFilter = new QFilter("orgteam", "in", orgIds);
    QFilter enableFilter = new QFilter("enable", "=", "1");

    return EMP_STRATEGY_HELPER.query(STRATEGYBYORGS_QUERY_STR, new QFilter[] {orgFilter, enableFilter});
  }

  /**
   * 查询组织策略主表单根据组织和启用状态
   */
  public static DynamicObject getOrgStrategyByOrg(Object orgId) {
    // Same lookup as getEmpStrategyByOrg(Object) but against the org strategy headers.
    QFilter orgFilter = new QFilter("orgteam", "=", orgId);
    QFilter enableFilter = new QFilter("enable", "=", "1");

    return ORG_STRATEGY_HELPER.queryOne(STRATEGYBYORGS_QUERY_STR, new QFilter[] {orgFilter, enableFilter});
  }

  /**
   * 查询组织策略主表单根据组织id数组和启用状态
   */
  public static DynamicObject[] getOrgStrategyListByOrgIds(Object[] orgIds) {
    // Enabled org strategy headers for several orgs at once, entries included through
    // STRATEGYBYORGS_QUERY_STR.
    QFilter orgFilter = new QFilter("orgteam", "in", orgIds);
    QFilter enableFilter = new QFilter("enable", "=", "1");

    return ORG_STRATEGY_HELPER.query(STRATEGYBYORGS_QUERY_STR, new QFilter[] {orgFilter, enableFilter});
  }

  /**
   * 查询组织策略分录单根据组织和业务字段
   */
  public static DynamicObject[] getOrgStrategyEntryByOrgAndBussinessField(Object orgId, Object bussinessFieldId) {
    // Three ANDed filters: one org, one business field id and enabled entry rows, read from the
    // org entry table.
    QFilter orgFilter = new QFilter("orgteam", "=", orgId);
    QFilter bussinessFieldFilter = new QFilter(FIELD_BUSSINESSFIELD_ID, "=", bussinessFieldId);
    QFilter enableFilter = new QFilter("enable", "=", "1");

    return ORG_STRATEGY_ENTRY_HELPER.query(STRATEGYENTRY_QUERY_STR,
        new QFilter[] {orgFilter, bussinessFieldFilter, enableFilter});
  }

  /**
   * 查询主表单人员策略根据组织和业务字段
   */
  public static DynamicObject[] getEmpStrategyEntryByOrgAndBussinessField(Object orgId, Object bussinessFieldId) {
    // Employee counterpart of the org entry lookup above, with the same three filters on the
    // employee entry table.
    QFilter orgFilter = new QFilter("orgteam", "=", orgId);
    QFilter bussinessFieldFilter = new QFilter(FIELD_BUSSINESSFIELD_ID, "=", bussinessFieldId);
    QFilter enableFilter = new QFilter("enable", "=", "1");

    return EMP_STRATEGY_ENTRY_HELPER.query(STRATEGYENTRY_QUERY_STR,
        new QFilter[] {orgFilter, bussinessFieldFilter, enableFilter});
  }

  /**
   * 查询主表单人员策略根据组织集合
   */
  public static DynamicObject[] getEmpStrategyByOrgList(List<Long> orgIds) {
    // Used by saveStrategyOfNew to load parent headers and by
    // handleJuniorAdminOrgStragyByParentOrgId and disableStrategyByOrg; the enable filter keeps
    // disabled headers out.
    QFilter orgFilter = new QFilter("orgteam", "in", orgIds);
    QFilter enableFilter = new QFilter("enable", "=", "1");

    return EMP_STRATEGY_HELPER.query(STRATEGYBYORGS_QUERY_STR, new QFilter[] {orgFilter, enableFilter});
  }

  /**
   * 查询主表单根据分录id
   */
  public static DynamicObject[] getOrgStrategyByEntryId(List<Long> entryIds) {
    // Selects headers that own any of the given entry ids; there is no enable filter here, so
    // disabled headers are returned as well.
    QFilter orgFilter = new QFilter("entryentity.id", "in", entryIds);

    return ORG_STRATEGY_HELPER.query(STRATEGYBYORGS_QUERY_STR, new QFilter[] {orgFilter});
  }

  /**
   * 查询主表单根据分录id
   */
  public static DynamicObject[] getEmpStrategyByEntryId(List<Long> entryIds) {
    // Employee version of the entry-id lookup, also without an enable filter.
    QFilter orgFilter = new QFilter("entryentity.id", "in", entryIds);

    return EMP_STRATEGY_HELPER.query(STRATEGYBYORGS_QUERY_STR, new QFilter[] {orgFilter});
  }

  /**
   * 查询组织策略主表单根据组织集合
   */
  public static DynamicObject[] getOrgStrategyByOrgList(List<Long> orgIds) {
    // List form of the enabled org header lookup, used by the enable, junior-org and disable
    // flows.
    QFilter orgFilter = new QFilter("orgteam", "in", orgIds);
    QFilter enableFilter = new QFilter("enable", "=", "1");

    return ORG_STRATEGY_HELPER.query(STRATEGYBYORGS_QUERY_STR, new QFilter[] {orgFilter, enableFilter});
  }

  /**
   * 查询人员策略分录根据组织集合和业务字段
   */
  public static DynamicObject[] getEmpStrategyEntryByOrgListAndBussinessField(List<Long> orgIds,
      Object bussinessFieldId) {
    // Enabled employee entry rows for several orgs and a single business field id.
    QFilter orgFilter = new QFilter("orgteam", "in", orgIds);
    QFilter bussinessFieldFilter = new QFilter(FIELD_BUSSINESSFIELD_ID, "=", bussinessFieldId);
    QFilter enableFilter = new QFilter("enable", "=", "1");

    return EMP_STRATEGY_ENTRY_HELPER.query(STRATEGYENTRY_QUERY_STR,
        new QFilter[] {orgFilter, bussinessFieldFilter, enableFilter});
  }

  /**
   * 查询组织策略分录根据组织集合和业务字段
   */
  public static DynamicObject[] getOrgStrategyEntryByOrgListAndBussinessField(List<Long> orgIds,
      Object bussinessFieldId) {
    // Enabled org entry rows for several orgs and a single business field id.
    QFilter orgFilter = new QFilter("orgteam", "in", orgIds);
    QFilter bussinessFieldFilter = new QFilter(FIELD_BUSSINESSFIELD_ID, "=", bussinessFieldId);
    QFilter enableFilter = new QFilter("enable", "=", "1");

    return ORG_STRATEGY_ENTRY_HELPER.query(STRATEGYENTRY_QUERY_STR,
        new QFilter[] {orgFilter, bussinessFieldFilter, enableFilter});
  }

  /**
   * 查询行政组织架构,并过滤是否当前版本.
   */
  public static DynamicObject[] getStructOrgByOrgIdList(List<Long> adminOrgIdList) {
    // Keeps only current-version rows of the structure project given by
    // ManageStrategyConstants.ADMINORG_STRUCT_PROJECT, so each org yields its live position in
    // that structure.
    QFilter orgFilter = new QFilter("adminorg", "in", adminOrgIdList);
    QFilter currentFilter = new QFilter("iscurrentversion", "=", "1");
    currentFilter.and("structproject", "=", ManageStrategyConstants.ADMINORG_STRUCT_PROJECT);
    return ADMIN_ORG_STRUCT_HELPER.query("adminorg,parentorg,structlongnumber,level",
        new QFilter[] {orgFilter, currentFilter});
  }

  /**
   * 根据组织类型查询行政组织.
   *
   * @param adminorgTypeId adminorgTypeId
   */
  public static DynamicObject[] getAdminOrgByAdminorgType(Long adminorgTypeId, Integer level) {
    // Matches orgs whose type's standard type equals adminorgTypeId; level narrows the result
    // further below.
    QFilter orgFilter = new QFilter("orgtype.adminorgtypestd", "=", adminorgTypeId);

    // A null level adds no level filter. Level 1 keeps only level-1 orgs. Any other value keeps
    // orgs strictly below it, so level 3 keeps rows whose level is 1 or 2.
    if (level != null) {
      if (level == 1) {
        orgFilter.and("level", "=", level);
      } else {
        orgFilter.and("level", "<", level);
      }
    }

    // Only current-version org rows are returned, so history versions of the same org do not
    // appear twice.
    QFilter currentFilter = new QFilter("iscurrentversion", "=", "1");

    return ADMIN_ORG_HELPER.query("id,name,number,masterid,structnumber",
        new QFilter[] {orgFilter, currentFilter});
  }

  /**
   * 根据组织Id查询归属公司信息.
   *
   * @param adminOrgId adminOrgId
   * @param onlyGroup  onlyGroup
   */
  public static DynamicObject getCompanyByAdminOrgId(long adminOrgId, boolean onlyGroup) {

    // The struct join matches every current struct row whose long number equals the org's own or
    // is a '!'-terminated prefix of it. For "A!B!C" it matches "A!B!C", "A!B" and "A". Rows are
    // limited to structure project 1010 and standard types 1010 or 1020, with the highest flevel
    // first.
    String sql = "select adminorgstruct.fid,adminorgstructtypestd.fid from t_haos_adminorg adminorg "
        + "inner join t_haos_adminstruct adminstruct on adminorg.fid = adminstruct.fadminorgid "
        + "inner join t_haos_adminstruct struct on (charindex(concat(struct.fstructlongnumber,'!'), adminstruct.fstructlongnumber) = 1  or struct.fstructlongnumber = adminstruct.fstructlongnumber) "
        + "inner join t_haos_adminorg adminorgstruct on struct.fadminorgid = adminorgstruct.fid "
        + "inner join t_haos_adminorgtype adminorgstructtype on adminorgstruct.fadminorgtypeid = adminorgstructtype.fid "
        + "inner join t_haos_adminorgtypestd adminorgstructtypestd on TO_INTEGER(adminorgstructtype.fadminorgtypestdid) = adminorgstructtypestd.fid "
        + "where adminorg.fid = ? and (adminorgstructtypestd.fid = 1020 or adminorgstructtypestd.fid = 1010) "
        + "and adminorg.fiscurrentversion = '1' and struct.fiscurrentversion = '1' and adminstruct.fiscurrentversion = '1' "
        + "and struct.fstructprojectid = 1010 and adminstruct.fstructprojectid = 1010 "
        + "order by struct.flevel desc ";

    // The handler consumes rows in flevel-descending order and stops at the first one it accepts,
    // so the list holds at most one id.
    List<Long> companyList = HRDBUtil.query(DB_ROUTE_HAOS, sql, new Object[] {adminOrgId},
        new ResultSetHandler<List<Long>>() {

          @Override
          public List<Long> handle(ResultSet rs) throws SQLException {
            // Filled by addIdToList; the loop breaks as soon as that method reports that it added
            // an id.
            List<Long> list = new ArrayList<>();
            while (rs.next()) {
              if (addIdToList(onlyGroup, rs, list)) {
                break;
              }
            }

            return list;
          }

          // With onlyGroup, only rows whose second column is 1010 are accepted and 1020 rows are
          // skipped. Without it, 1010 and 1020 rows both count, and since the SQL already
          // restricts to those two values the first row is taken.
          private boolean addIdToList(boolean onlyGroup, ResultSet rs, List<Long> list) throws SQLException {
            boolean result = false;
            // 仅查询集团公司
            if (onlyGroup) {
              if (rs.getLong(2) == 1010L) {
                list.add(rs.getLong(1));
                result = true;
              }
            } else if (rs.getLong(2) == 1020L || rs.getLong(2) == 1010L) {
              list.add(rs.getLong(1));
              result = true;
            }
            return result;
          }
        });

    // No matching ancestor gives null instead of an exception, so callers must test the returned
    // object.
    if (companyList.size() == 0) {
      LOGGER.error("getCompanyByAdminOrgId() result is empty.");
      return null;
    }

    // 取最大级别的公司
    long companyId = companyList.get(0);

    // 公司实体取检索中心公司实体
    DynamicObject companyDy = HRBaseDaoFactory.getInstance("haos_adminorghr").queryOne(companyId);

    // The org lookup by companyId can still return null, which is why the log call guards the id
    // read.
    LOGGER.info(
        "getCompanyByAdminOrgId() companyDy:{},companyId:{},adminOrgId:{},onlyGroup:{}",
        companyDy == null ? null : companyDy.getLong("id"), companyId, adminOrgId, onlyGroup);

    return companyDy;
  }

  /**
   * 只查询最大级别组织和放回公司信息.
   *
   * @param adminOrgId adminOrgId
   * @param includeOwn includeOwn
   */
  public static DynamicObject getOnlyCompanyByAdminOrgId(long adminOrgId, boolean includeOwn) {

    // Same ancestor walk as getCompanyByAdminOrgId, but only standard type 1020 is kept. The
    // version and project checks sit in the last join's ON clause, which filters the same way as
    // WHERE for an inner join.
    String sql = "select adminorgstruct.fid,adminorgstructtypestd.fid from t_haos_adminorg adminorg "
        + "inner join t_haos_adminstruct adminstruct on adminorg.fid = adminstruct.fadminorgid "
        + "inner join t_haos_adminstruct struct on (charindex(concat(struct.fstructlongnumber,'!'), adminstruct.fstructlongnumber) = 1  or struct.fstructlongnumber = adminstruct.fstructlongnumber) "
        + "inner join t_haos_adminorg adminorgstruct on struct.fadminorgid = adminorgstruct.fid "
        + "inner join t_haos_adminorgtype adminorgstructtype on adminorgstruct.fadminorgtypeid = adminorgstructtype.fid "
        + "inner join t_haos_adminorgtypestd adminorgstructtypestd on adminorgstructtype.fadminorgtypestdid = adminorgstructtypestd.fid "
        + "and adminorg.fiscurrentversion = '1' and struct.fiscurrentversion = '1' and adminstruct.fiscurrentversion = '1' "
        + "and struct.fstructprojectid = 1010 and adminstruct.fstructprojectid = 1010 "
        + "where adminorg.fid = ? and adminorgstructtypestd.fid = 1020 "
        + "order by struct.flevel desc ";

    // Scans rows from the highest flevel down and keeps the first type-1020 row.
    List<Long> companyList = HRDBUtil.query(DB_ROUTE_HAOS, sql, new Object[] {adminOrgId},
        rs -> {
          List<Long> list = new ArrayList<>();

          while (rs.next()) {
            // 查询最大级别的组织股份类型
            if (rs.getLong(2) == 1020L) {
              // With includeOwn false, the org's own row is skipped even when it is type 1020, so
              // the next qualifying ancestor is taken. For example, org 5 being a 1020 itself
              // yields its nearest 1020 ancestor instead.
              if (!includeOwn && rs.getLong(1) == adminOrgId) {
                continue;
              }
              list.add(rs.getLong(1));
              break;
            }
          }

          return list;
        });

    // As in getCompanyByAdminOrgId, a missing result is logged and returned as null.
    if (companyList.size() == 0) {
      LOGGER.error("getOnlyCompanyByAdminOrgId() result is empty.");
      return null;
    }

    // 取最大级别的公司
    long companyId = companyList.get(0);

    // 公司实体取检索中心公司实体
    DynamicObject companyDy = HRBaseDaoFactory.getInstance("haos_adminorghr").queryOne(companyId);

    LOGGER.info("getOnlyCompanyByAdminOrgId() companyDy:{},companyId:{},adminOrgId:{}",
        companyDy == null ? null : companyDy.getLong("id"), companyId, adminOrgId);

    return companyDy;
  }

  /**
   * 根据策略类型查询对应的HRBUOrg.
   *
   * @param strategyTypeDy 策略类型动态对象
   * @param orgIdList      行政组织id集合
   * @param objectType     人员、组织标识
   * @param isAllField     是否同步全字段
   */
  public static Map<Long, Map<String, Object>> getHrbuByStrategyType(DynamicObject strategyTypeDy,
      List<Long> orgIdList, String objectType, boolean isAllField) {

    // Starts empty so that a strategy type without a class name returns an empty map rather than
    // null.
    Map<Long, Map<String, Object>> resultMap = new HashMap<>();
    // 获取调用反射类的类名
    String clazzNameStr = strategyTypeDy.getString("classname");
    if (HRStringUtils.isEmpty(clazzNameStr)) {
      return resultMap;
    }

    // The class named in the type's classname field computes the map of HR business units keyed by
    // org id. Its result replaces the empty map.
    resultMap = StrategyHandleServiceHelper.invokeStrategyType(clazzNameStr,
        strategyTypeDy, orgIdList, objectType, isAllField);
    LOGGER.info("============= getHrbuByStrategyType() resultMap:{}", resultMap);

    return resultMap;
  }


  /**
   * 每次对子策略表单新增策略历史分录数据.
   *
   * @param strategyDys 需要复制历史的策略
   * @param hisChangeType 变更类型
   */
  public static void addOrgStrategyHisByList(DynamicObject[] strategyDys, String hisChangeType) {
    // Every entry of every header gets the same change type before one batch save of headers and
    // their entries; no audit log is written, unlike saveOrgStrategyHisByList.
    for (DynamicObject dyc : strategyDys) {
      DynamicObjectCollection dynamicObjectCollection = dyc.getDynamicObjectCollection(FIELD_ENTRYENTITY);
      // 计算好策略后需要对分录更新变更类型
      for (DynamicObject entDy : dynamicObjectCollection) {
        entDy.set(FIELD_ENTRY_CHANGE_TYPE, hisChangeType);
      }
    }
    // One save call for the whole array, so the headers and their edited entries are persisted
    // together.
    ORG_STRATEGY_HELPER.save(strategyDys);
  }

  /**
   * 保存策略历史分录数据.
   *
   * @param strategyDys 需要复制历史的策略
   */
  public static void saveOrgStrategyHisByList(DynamicObject[] strategyDys, String hisChangeType) {
    // Same stamping and save as addOrgStrategyHisByList, followed by an asynchronous USER_NEW log
    // entry.
    for (DynamicObject dyc : strategyDys) {
      DynamicObjectCollection dynamicObjectCollection = dyc.getDynamicObjectCollection(FIELD_ENTRYENTITY);
      // 计算好策略后需要对分录更新变更类型
      for (DynamicObject entDy : dynamicObjectCollection) {
        entDy.set(FIELD_ENTRY_CHANGE_TYPE, hisChangeType);
      }
    }
    ORG_STRATEGY_HELPER.save(strategyDys);
    // The log runs on a pool thread after the save returns. The lambda holds the same array,
    // passed as both the new and the old image, so later changes to these objects by the caller
    // can show up in the log.
    ThreadPools.executeOnce(
        "kd.hr.hrcs.bussiness.service.ProjStrategyServiceHelper.saveOrgStrategyHisByList",
        () -> {
          StrategyLogServiceHelper.writeLog(strategyDys, strategyDys,
              StrategyLogServiceHelper.StrategyLogEnum.USER_NEW, false);
        }
    );
  }

  /**
   * 每次对子策略表单新增策略历史分录数据.
   *
   * @param strategyDys 需要复制历史的策略
   * @param hisChangeType 变更类型
   */
  public static void addEmpStrategyHisByList(DynamicObject[] strategyDys, String hisChangeType) {
    // Employee counterpart of addOrgStrategyHisByList: stamps change types and saves without
    // writing a log.
    for (DynamicObject dyc : strategyDys) {
      DynamicObjectCollection dynamicObjectCollection = dyc.getDynamicObjectCollection(FIELD_ENTRYENTITY);
      // 计算好策略后需要对分录更新变更类型
      for (DynamicObject entDy : dynamicObjectCollection) {
        entDy.set(FIELD_ENTRY_CHANGE_TYPE, hisChangeType);
      }
    }
    EMP_STRATEGY_HELPER.save(strategyDys);
  }

  /**
   * 保存策略历史分录数据.
   *
   * @param strategyDys 需要复制历史的策略
   */
  public static void saveEmpStrategyHisByList(DynamicObject[] strategyDys, String hisChangeType) {
    // Employee counterpart of saveOrgStrategyHisByList, saving first and then logging
    // asynchronously.
    for (DynamicObject dyc : strategyDys) {
      DynamicObjectCollection dynamicObjectCollection = dyc.getDynamicObjectCollection(FIELD_ENTRYENTITY);
      // 计算好策略后需要对分录更新变更类型
      for (DynamicObject entDy : dynamicObjectCollection) {
        entDy.set(FIELD_ENTRY_CHANGE_TYPE, hisChangeType);
      }
    }
    EMP_STRATEGY_HELPER.save(strategyDys);
    // Scheduled only after the save, so the log task never sees headers that failed to persist.
    ThreadPools.executeOnce(
        "kd.hr.hrcs.bussiness.service.ProjStrategyServiceHelper.saveEmpStrategyHisByList",
        () -> {
          StrategyLogServiceHelper.writeLog(strategyDys, strategyDys,
              StrategyLogServiceHelper.StrategyLogEnum.USER_NEW, false);
        }
    );
  }

  /**
   * 从人员策略中取 HrBu.
   *
   * @param orgId           组织id
   * @param personId        人员ID
   * @param bussinessField  业务字段
   * @param perGroupId      业务字段人群ID Long型
   */
  public static Map<String, Object> getHrbuFromManageEmpStrategy(Long orgId, Long personId, Long bussinessField,
      Long perGroupId) {

    // 查询根据组织、业务字段
    QFilter filter = StrategyHandleServiceHelper.queryEnableAndDefEntryByBussinessField(orgId, bussinessField);

    // The filter comes from StrategyHandleServiceHelper and is built from the org and business
    // field only; the person and crowd arguments take no part in the query.
    DynamicObject[] strategyEntryDys = EMP_STRATEGY_ENTRY_HELPER.query(STRATEGYENTRY_QUERY_STR,
        new QFilter[] {filter});

    // getHrbuReturnMap turns the matching entry rows into the returned map for this business
    // field.
    return StrategyHandleServiceHelper.getHrbuReturnMap(strategyEntryDys, bussinessField);
  }

  /**
   * 从组织策略中取 HrBu.
   *
   * @param orgId       组织id
   * @param bussinessField 业务字段
   */
  public static Map<String, Object> getHRBUFromManageOrgStrategy(Long orgId, Long bussinessField) {

    // 查询根据组织、业务字段
    QFilter filter = StrategyHandleServiceHelper.queryEnableAndDefEntryByBussinessField(orgId, bussinessField);

    // Org-entry counterpart of the employee HR business unit lookup, using the same shared filter
    // builder and result mapping.
    DynamicObject[] strategyEntryDys = ORG_STRATEGY_ENTRY_HELPER.query(STRATEGYENTRY_QUERY_STR,
        new QFilter[] {filter});

    return StrategyHandleServiceHelper.getHrbuReturnMap(strategyEntryDys, bussinessField);
  }


  /**
   * 根据业务字段和策略类型查询策略类型数据.
   *
   * @param bussinessFieldIds 业务字段id
   * @param strategyType      策略类型
   */
  public static DynamicObject[] getStrategyByBussinessFieldAndStrategyType(List<Long> bussinessFieldIds,
      String strategyType) {

    // Matches strategy types for any of the business fields that carry the given type code.
    QFilter bussinessFieldFilter = new QFilter("bussinessfield", "in", bussinessFieldIds);
    QFilter strategyTypeFilter = new QFilter("strategytype", "=", strategyType);

    return STRATEGY_HELPER.query(STRATEGYENTRY_QUERY_STR,
        new QFilter[] {bussinessFieldFilter, strategyTypeFilter});
  }

  /**
   * 通过策略分录id来查询分录数据.
   *
   * @param Ids id
   */
  public static DynamicObject[] getOrgStrategyEntryById(List<Object> Ids) {
    // Direct lookup of org entry rows by their own ids, with no enable filter.
    QFilter orgFilter = new QFilter("id", "in", Ids);

    return ORG_STRATEGY_ENTRY_HELPER.query(STRATEGYENTRY_QUERY_STR,
        new QFilter[] {orgFilter});
  }

  /**
   * 通过策略分录id来查询分录数据.
   *
   * @param Ids id
   */
  public static DynamicObject[] getEmpStrategyEntryById(List<Object> Ids) {
    // Direct lookup of employee entry rows by their own ids, with no enable filter.
    QFilter orgFilter = new QFilter("id", "in", Ids);

    return EMP_STRATEGY_ENTRY_HELPER.query(STRATEGYENTRY_QUERY_STR,
        new QFilter[] {orgFilter});
  }

  /**
   * 保存组织策略分录表.
   *
   * @param strategyEntrys 需要保存的数据
   */
  public static void saveOrgStrategyEntry(DynamicObject[] strategyEntrys) {
    // Saves rows of the separate org entry table directly, without touching any header.
    ORG_STRATEGY_ENTRY_HELPER.save(strategyEntrys);
  }

  /**
   * 保存人员策略分录表.
   *
   * @param strategyEntrys 需要保存的数据
   */
  public static void saveEmpStrategyEntry(DynamicObject[] strategyEntrys) {
    // Saves rows of the separate employee entry table directly.
    EMP_STRATEGY_ENTRY_HELPER.save(strategyEntrys);
  }

  /**
   * 查询人员策略分录根据组织集合和业务字段
   */
  public static DynamicObject[] getEmpStrategyEntryBySourceOrgListAndBussinessField(Object orgIds,
      Object bussinessFieldId) {
    // Despite the parameter name, a single source org value is matched with "=". With no enable
    // filter, disabled entries are included.
    QFilter orgFilter = new QFilter("sourceorg", "=", orgIds);
    QFilter bussinessFieldFilter = new QFilter(FIELD_BUSSINESSFIELD_ID, "=", bussinessFieldId);

    return EMP_STRATEGY_ENTRY_HELPER.query(STRATEGYENTRY_QUERY_STR,
        new QFilter[] {orgFilter, bussinessFieldFilter});
  }

  /**
   * 查询组织策略分录根据组织集合和业务字段
   */
  public static DynamicObject[] getOrgStrategyEntryBySourceOrgListAndBussinessField(Object orgIds,
      Object bussinessFieldId) {
    // Org entry rows whose source org equals the given value for one business field, enabled or
    // not.
    QFilter orgFilter = new QFilter("sourceorg", "=", orgIds);
    QFilter bussinessFieldFilter = new QFilter(FIELD_BUSSINESSFIELD_ID, "=", bussinessFieldId);
    return ORG_STRATEGY_ENTRY_HELPER.query(STRATEGYENTRY_QUERY_STR,
        new QFilter[] {orgFilter, bussinessFieldFilter});
  }

  /**
   * 查询所有人员和组织业务对象的策略类型
   *
   * @param bussinessObjectIds  业务对象id集合
   * @param strategyTypes       业务对象的策略类型集合
   * @return DynamicObject[]
   */
  public static DynamicObject[] getAllOrgStrategyType(List<Long> bussinessObjectIds, List<String> strategyTypes) {
    // A fresh helper on hrcs_strategy. Business fields are matched through their business object,
    // so one call returns the types for every field under those objects.
    HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_strategy");
    QFilter filter = new QFilter("bussinessfield.bussinessobject.id","in",bussinessObjectIds);
    QFilter strategyTypeFilter = new QFilter("strategytype","in",strategyTypes);
    return helper.query("bussinessfield,strategytype",new QFilter[]{filter,strategyTypeFilter});
  }

  /**
   * 启用组织管理关系
   */
  public static HRMServiceResult enableOrgStrategyByOrg(List<DynamicObject> orgDyList) {
    // An empty input returns a failure result at once, before any transaction is opened.
    HRMServiceResult result = StrategyApiServiceHelper.getResult();
    // 0、校验参数
    if (CollectionUtils.isEmpty(orgDyList)) {
      result.setSuccess(false);
      result.setMessage("StrategyServiceHelper.enableOrgStrategyByOrg() orgDyList is empty.");
      LOGGER.info(result.getMessage());
      return result;
    }

    // TX.required joins the caller's transaction or opens one. The finally block always closes the
    // handle, and the catch marks rollback and rethrows, so callers see the exception rather than
    // the failure result.
    TXHandle txHandle = TX.required();
    try{
      // 1、处理启用过策略
      List<Long> adminOrgIds = orgDyList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());

      LOGGER.info("StrategyServiceHelper.enableOrgStrategyByOrg(),adminOrgIds:{}", adminOrgIds);

      // 1.1、查询已经启用过的组织策略ids
      HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_orgstrategy");
      QFilter filter = new QFilter(FIELD_ORGTEAM_ID,"in",adminOrgIds);
      // Headers are matched regardless of enable status, so an org whose strategy was once
      // disabled also counts as already set and takes the re-enable path.
      DynamicObject[] hasSetOrgStrategyList = helper.query("id,orgteam,enable",new QFilter[]{filter});

      // The array is wrapped only to reuse the collection emptiness check.
      if(!CollectionUtils.isEmpty(Arrays.asList(hasSetOrgStrategyList))){
        // 1.2、对已经启用过的撤销再启用的操作
        // 1.3、对启用过的组织策略再次走初始化生成函数（StrategyHandleServiceHelper.enableOrgStrategy）

        // 已启用
        Set<Long> hasSetStrategyAdminOrgIdys = Stream.of(hasSetOrgStrategyList)
            .map(dy -> dy.getLong(FIELD_ORGTEAM_ID)).collect(Collectors.toSet());

        // Org ids that already own a header go to the re-enable branch below.
        LOGGER.info("StrategyServiceHelper.enableOrgStrategyByOrg(),hasSetStrategyAdminOrgIdys:{}", hasSetStrategyAdminOrgIdys);

        // 撤销再启用
        List<DynamicObject> hasAdminOrgList = orgDyList.stream().filter(dy -> hasSetStrategyAdminOrgIdys.contains(dy.getLong("id")))
            .collect(Collectors.toList());
        // Orgs with an existing header are re-enabled through the initialization routine instead
        // of getting a second header.
        StrategyHandleServiceHelper.enableOrgStrategy(hasAdminOrgList);

        // The list is narrowed to the orgs without a header, so the batching below handles only
        // new orgs.
        orgDyList = orgDyList.stream().filter(dy -> !hasSetStrategyAdminOrgIdys.contains(dy.getLong("id"))).collect(Collectors.toList());
      }

      // 2、处理未启用过策略
      // 2.1、对没有启用过的组织走新增逻辑，每批500个组织依次处理
      if(!CollectionUtils.isEmpty(orgDyList)){
        LOGGER.info("StrategyServiceHelper.enableOrgStrategyByOrg() need to add new StrategyList:{}",
            orgDyList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList()));

        // Ceiling of size/500. For example, 1201 orgs leaves a remainder of 201, so there are
        // 1201/500 + 1 = 3 batches of 500, 500 and 201.
        int size = orgDyList.size() % 500 == 0 ? orgDyList.size()/500 : orgDyList.size()/500 + 1;

        for (int index = 0; index < size; index++) {
          // Each batch is a separate addStrategyByNewOrg call inside the same transaction. A
          // child's parent strategy from an earlier batch is looked up through the database query
          // in saveStrategyOfNew.
          addStrategyByNewOrg(orgDyList.stream().skip(index * 500L).limit(500L).collect(Collectors.toList()));
        }
      }

    }catch (Exception exception){
      result.setSuccess(false);
      result.setMessage(exception.getMessage());
      LOGGER.error("StrategyServiceHelper.enableOrgStrategyByOrg(),error:{}",exception.getMessage());
      txHandle.markRollback();
      throw exception;
    }
    finally {
      txHandle.close();
    }

    return result;
  }

  /**
   * 启用组织管理关系再次执行一次
   */
  public static HRMServiceResult enableOrgStrategyByOrgTwice(List<Long> adminOrgIds) {
    // Re-runs strategy initialization for orgs that already have headers; orgs without one are
    // silently left out.
    HRMServiceResult result = StrategyApiServiceHelper.getResult();
    // 0、校验参数
    if (CollectionUtils.isEmpty(adminOrgIds)) {
      result.setSuccess(false);
      result.setMessage("enableOrgStrategyByOrgTwice() adminOrgIds is empty.");
      LOGGER.info(result.getMessage());
      return result;
    }
    LOGGER.info("enableOrgStrategyByOrgTwice() adminOrgIds:{}", adminOrgIds);

    // Same transaction handling as enableOrgStrategyByOrg: rollback is marked and the exception
    // rethrown on failure.
    TXHandle txHandle = TX.required();
    try{
      // 1、查询已经启用过的组织策略ids
      HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_orgstrategy");
      QFilter filter = new QFilter(FIELD_ORGTEAM_ID,"in",adminOrgIds);
      // Matches headers in any enable status, as in enableOrgStrategyByOrg.
      DynamicObject[] hasSetOrgStrategyList = helper.query("id,orgteam,enable",new QFilter[]{filter});

      // The org ids come from the headers found, not from the input, so ids without a header never
      // reach doEnableOrgStrategy.
      if(!ObjectUtils.isEmpty(hasSetOrgStrategyList)){
        // 2、构造需要再次执行的集合
        Set<Long> hasSetStrategyAdminOrgIdys = Arrays.stream(hasSetOrgStrategyList)
            .map(dy -> dy.getLong(FIELD_ORGTEAM_ID)).collect(Collectors.toSet());

        // 3、执行初始化策略
        StrategyHandleServiceHelper.doEnableOrgStrategy(hasSetStrategyAdminOrgIdys);
      }else {
        // Only the message is set here; the success flag keeps whatever getResult initialized.
        result.setMessage("enableOrgStrategyByOrgTwice() hasSetOrgStrategyList is empty.");
      }
    }catch (Exception e){
      result.setSuccess(false);
      result.setMessage(e.getMessage());
      LOGGER.error("enableOrgStrategyByOrgTwice() error:{}",e.getMessage());
      txHandle.markRollback();
      throw e;
    }
    finally {
      txHandle.close();
    }
    LOGGER.info("enableOrgStrategyByOrgTwice() result:{}", result.getMessage());

    return result;
  }

  /**
   * 为未启用过策略的组织新增人员策略和组织策略
   */
  public static void addStrategyByNewOrg(List<DynamicObject> orgDyList) {
    // 1、业务对象
    LOGGER.info("StrategyServiceHelper.addStrategyByNewOrg(),orgDyList size:{}",orgDyList.size());
    // 查询业务字段id
    List<Long> bussinessObjectIds = StrategyHandleServiceHelper.initBussinessObjectIdList();
    // 查询策略类型
    List<String> strategyTypes = new ArrayList<>();
    // Only strategy types "0" and "4" are loaded. The two groupingBy calls below map "4" to the
    // CurRelatedHROrg key and every other loaded type, here "0", to the SameParent key.
    strategyTypes.add("0");
    // Both codes go into a single "in" filter, so one query returns the types for every business
    // field of every loaded business object.
    strategyTypes.add("4");
    // Each row is one business field and strategy type pair, split below by the business object of
    // its field.
    DynamicObject[] allStrategyType = getAllOrgStrategyType(bussinessObjectIds,strategyTypes);

    // 人员策略和组织策略数据拆分
    List<DynamicObject> empStrategyTypeList = Lists.newArrayListWithCapacity(allStrategyType.length);
    List<DynamicObject> orgStrategyTypeList = Lists.newArrayListWithCapacity(allStrategyType.length);

    // 业务对象类型和行上业务字段hrcs_strategy平级对象数据(存放值：bussinessfield  strategytype	bussinessField= bussinestype)
    for(DynamicObject strategyTypeDy : allStrategyType){
      // Rows whose business object is the employee constant go to the employee list; every other
      // object, without exception, is treated as an org strategy.
      long businessObId = strategyTypeDy.getLong("bussinessfield.bussinessobject.id");
      //人员
      if(ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP == businessObId){
        empStrategyTypeList.add(strategyTypeDy);
      }else{
        orgStrategyTypeList.add(strategyTypeDy);
      }
    }
    // 业务字段ID ->Map（人员策略类型 -> RegulationType）,
    Map<Long,Map<String,List<DynamicObject>>> empStrategyTypeMap = empStrategyTypeList.stream()
        .collect(Collectors.groupingBy(dy -> dy.getLong("bussinessfield.id"),
            Collectors.groupingBy(dy2 -> "4".equals(dy2.getString("strategytype")) ?  "empCurRelatedHROrg" : "empSameParent")));
    // Nested grouping: business field id, then the strategy key, then the type rows. For example,
    // org field 7 with types "0" and "4" becomes {7: {orgSameParent: [row0], orgCurRelatedHROrg:
    // [row4]}}.
    Map<Long,Map<String,List<DynamicObject>>> orgStrategyTypeMap = orgStrategyTypeList.stream()
        .collect(Collectors.groupingBy(dy -> dy.getLong("bussinessfield.id"),
            Collectors.groupingBy(dy2 -> "4".equals(dy2.getString("strategytype")) ?  "orgCurRelatedHROrg" : "orgSameParent")));

    // 2、收集组织id和父组织id
    List<Long> parentOrgIdList = new ArrayList<>(orgDyList.size());
    // Own ids feed the HR-org lookup, while parent ids are used to load parent strategies in
    // saveStrategyOfNew.
    List<Object> OrgIdList = new ArrayList<>(orgDyList.size());
    // Both lists keep the input order, so parent ids line up with the orgs that were passed in.
    orgDyList.forEach(dy -> {
      OrgIdList.add(dy.getLong("id"));
      parentOrgIdList.add(dy.getLong("parent.id"));
    });
    // 3、获取根HROrg
    DynamicObject rootHROrg = HRBUExtServiceHelper.getRootHROrg();
    // Stays 0 when there is no root HR org. Then no org is flagged as root, and the root fallback
    // below finds nothing.
    Long rootHROrgId = 0L;
    // The root org's id is appended to the parent list so that its strategy is loaded too, for
    // orgs whose parent has none.
    if(rootHROrg != null){
      rootHROrgId = rootHROrg.getLong("id");
      parentOrgIdList.add(rootHROrgId);
    }

    // 4、业务字段上原策略中的业务组织： KEY 业务类型ID   VALUE：组织集合
    Map<Long, List<Long>> bussType2HROrgMap = HRBUExtServiceHelper.getHROrgByIds(OrgIdList);
    // Keys are business type ids and values are the HR orgs found for the new orgs; the map is
    // handed unchanged to both saveStrategyOfNew calls.
    LOGGER.info("StrategyServiceHelper.addStrategyByNewOrg(),bussType2HROrgMap:{}",bussType2HROrgMap);
    //5、业务字段（分录）和业务字段父类关系
    // 构建分录上对应的行上业务字段和原策略业务字段关键：bussinessfield.id   原策略VALUE:bussinestype.id
    QFilter filter2 = new QFilter("enable","=","1");
    // Only enabled business field rows are read. Each maps its own id to its parent business type
    // id, so entry fields can be matched to the types in bussType2HROrgMap.
    DynamicObject[] businessTypeRela = new HRBaseServiceHelper("hrcs_bussinesstype")
        .query("id,bussinesstype.id",new QFilter[]{filter2});
    // Collectors.toMap throws IllegalStateException on a duplicate key; the keys here are row ids.
    Map<Long,Long> businessTypeRelaMap = Arrays.stream(businessTypeRela).collect(Collectors.toMap(dy -> dy.getLong("id"),
        dy2 -> dy2.getLong("bussinesstype.id")));

    // 6、先处理人员策略的新增
    saveStrategyOfNew("1",orgDyList,parentOrgIdList,rootHROrgId,bussType2HROrgMap,businessTypeRelaMap,empStrategyTypeMap);

    // 7、再处理组织策略的新增
    saveStrategyOfNew("2",orgDyList,parentOrgIdList,rootHROrgId,bussType2HROrgMap,businessTypeRelaMap,orgStrategyTypeMap);

  }

  /**
   * 按父组织策略为新组织生成策略并保存，type 为 "1" 时处理人员策略，否则处理组织策略.
   */
  public static void saveStrategyOfNew(String type,List<DynamicObject> orgDyList,List<Long> parentOrgList,
      Long rootHROrgId,Map<Long, List<Long>> bussType2HROrgMap,Map<Long,Long> businessTypeRelaMap,
      Map<Long,Map<String,List<DynamicObject>>> strategyTypeList){

    // "1" selects the employee helper and employee parent headers; any other value selects the org
    // ones.
    boolean flag = "1".equals(type);
    HRBaseServiceHelper serviceHelper = flag ? EMP_STRATEGY_HELPER : ORG_STRATEGY_HELPER;
    // Only enabled parent headers are loaded, so a parent with a disabled strategy is treated as
    // having none.
    DynamicObject[] strategyDys = flag ? getEmpStrategyByOrgList(parentOrgList) : getOrgStrategyByOrgList(parentOrgList);

    // 父组织id对应策略外层 key:orgteam.id
    Map<Long, DynamicObject> parentStrategyMap  = Arrays.stream(strategyDys).collect(
        Collectors.toMap(dy -> dy.getLong("orgteam.id"), Function.identity()));

    // The keys are the parents that already had enabled strategies. Collectors.toMap above throws
    // IllegalStateException if two enabled headers share an org.
    LOGGER.info("StrategyServiceHelper.saveStrategyOfNew(),parentStrategyOrgId:{},type:{}",parentStrategyMap.keySet(),type);

    // 全字段ID
    Long strategyType = flag ? ManageStrategyConstants.LONG_ALLFIELD_BUSSTYPE_ID_EMP : ManageStrategyConstants.LONG_ALLFIELD_BUSSTYPE_ID_ORG;

    // 取出全字段业务字段
    Map<String, List<DynamicObject>> allFieldDys = strategyTypeList.remove(strategyType);

    // 需要批量保存的策略
    DynamicObjectCollection strategyColl = new DynamicObjectCollection();

    // Loads each new org's enable value in one query; the map built from it is handed to
    // setCommonFieldStrategyByNewOrg.
    DataSet dataSet = new HRBaseServiceHelper("haos_adminorghr")
        .queryDataSet("StrategyServiceHelper.saveStrategyOfNew",
            "id,enable",new QFilter[] {
            new QFilter("id","in",orgDyList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList()))
        });

    // 组织id -> 组织启用状态
    Map<Long,String> orgIdToEnableMap = Maps.newHashMapWithExpectedSize(orgDyList.size());

    // The DataSet is closed in finally, so the cursor is released even if reading a row throws.
    try {
      while (dataSet.hasNext()){
        Row row = dataSet.next();
        orgIdToEnableMap.put(row.getLong(0),row.getString(1));
      }
    } finally {
      dataSet.close();
    }

    // 缓存创建的策略，用于下级创建
    HashMap<Long,DynamicObject> orgToDyMap = Maps.newHashMapWithExpectedSize(orgDyList.size());

    // Order matters. A child can reuse a strategy built earlier in this loop through orgToDyMap
    // only when its parent comes before it in orgDyList.
    for (DynamicObject orgDy : orgDyList){
      Long orgId = orgDy.getLong("id");
      // Long.equals compares values, so the root is recognized even when the boxed ids are
      // different objects.
      boolean isRootOrg = orgId.equals(rootHROrgId);

      // 获取策略父组织策略
      Long parentOrgId = orgDy.getLong("parent.id");
      // A parent strategy already in the database wins over one created earlier in this batch.
      DynamicObject parentStrategy = null == parentStrategyMap.get(parentOrgId) ? orgToDyMap.get(parentOrgId) : parentStrategyMap.get(parentOrgId);
      if(null == parentStrategy){
        LOGGER.info("StrategyHandleServiceHelper--saveParentNotInHrbuStrategy(),parentStrategy is null,orgId:{}",orgId);

        // Falls back to the root org's strategy; with no root strategy loaded, parentStrategy
        // stays null when passed on.
        parentStrategy=parentStrategyMap.get(rootHROrgId);
      }

      // 管理关系赋值
      DynamicObject strategyDy = StrategyHandleServiceHelper
          .setCommonFieldStrategyByNewOrg(orgDy,serviceHelper,UserServiceHelper.getCurrentUserId(),orgIdToEnableMap);

      // Fills the new header's entries from the parent strategy and the lookup maps. The all-field
      // types were removed from strategyTypeList above and are passed separately.
      StrategyHandleServiceHelper.setEntryByColl(orgDy, type, serviceHelper, strategyDy, parentStrategy, bussType2HROrgMap, businessTypeRelaMap, allFieldDys, strategyTypeList, isRootOrg);
      strategyColl.add(strategyDy);
      // Recorded under the new org's id so that later children in the same batch can find it as
      // their parent.
      orgToDyMap.put(orgId, strategyDy);
    }

    // Copies the collection into an array so every new header is written with one save call.
    DynamicObject[] dys = new DynamicObject[strategyColl.size()];
    int index = 0;
    for (Object obj : strategyColl) {
      dys[index++] = (DynamicObject) obj;
    }
    serviceHelper.save(dys);
  }

  /**
   * 查询人员策略根据策略id
   */
  public static DynamicObject getEmpStrategyByStrategyId(Long id) {
    // Employee header by its own id, with no enable filter.
    QFilter filter = new QFilter("id", "=", id);
    return EMP_STRATEGY_HELPER.queryOne(STRATEGYBYORGS_QUERY_STR, new QFilter[] {filter});
  }

  /**
   * 查询组织策略根据策略id
   */
  public static DynamicObject getOrgStrategyByStrategyId(Long id) {
    // Org header by its own id, with no enable filter.
    QFilter filter = new QFilter("id", "=", id);
    return ORG_STRATEGY_HELPER.queryOne(STRATEGYBYORGS_QUERY_STR, new QFilter[] {filter});
  }

  /**
   * 处理下级组织的管理关系
   *
   * @param orgTeamId         当前操作的组织档案id
   * @param parentOrgteamId   上级组织档案id
   */
  public static HRMServiceResult handleJuniorAdminOrgStragyByParentOrgId(Long orgTeamId, Long parentOrgteamId) {
    // Unlike the enable methods, a failure here marks rollback and returns a failure result
    // instead of rethrowing.
    HRMServiceResult result = StrategyApiServiceHelper.getResult();
    LOGGER.info("handleJuniorAdminOrgStragyByParentOrgId() orgTeamId:{},parentOrgteamId:{}", orgTeamId, parentOrgteamId);

    // Org strategies are adjusted first and employee strategies second, inside one transaction, so
    // an error in either undoes both.
    TXHandle txHandle = TX.required();
    try{
      // 1、获取当前行政组织骨干网策略对象
      DynamicObject[] orgstrategyList = getOrgStrategyByOrgList(Collections.singletonList(orgTeamId));
      // 2、上级骨干网策略
      DynamicObject[] parentOrgStrategyList = getOrgStrategyByOrgList(Collections.singletonList(parentOrgteamId));

      // 3、获取可能脏数据ID
      List<DynamicObject> keepOrgStrategyUpList = StrategyHandleServiceHelper.getStrategyUpList(orgstrategyList, parentOrgStrategyList);

      // Rewrites the org entries picked by getStrategyUpList for this org against the parent's org
      // strategy.
      StrategyHandleServiceHelper.batchUpdateOrgStrategy(keepOrgStrategyUpList,orgTeamId);

      // 4、上级人员策略
      DynamicObject[] parentEmpStrategyByOrgList = getEmpStrategyByOrgList(Collections.singletonList(parentOrgteamId));
      // 5、当前人员组织策略
      DynamicObject[] empStrategyList = getEmpStrategyByOrgList(Collections.singletonList(orgTeamId));
      // 6、获取可能脏数据ID
      List<DynamicObject> empStrategyUpList = StrategyHandleServiceHelper.getStrategyUpList(empStrategyList, parentEmpStrategyByOrgList);

      // Employee counterpart of the org update above, using the employee strategies of the same
      // two orgs.
      StrategyHandleServiceHelper.batchUpdateEmpStrategy(empStrategyUpList,orgTeamId);

    }catch (Exception e){
      result.setSuccess(false);
      result.setMessage(e.getMessage());
      LOGGER.error("handleJuniorAdminOrgStragyByParentOrgId() error:{}",e.getMessage());
      txHandle.markRollback();
      return result;
    }
    finally {
      txHandle.close();
    }
    return result;
  }

  /**
   * loadOrgStrategyByOrgTeamIdList
   */
  public static DynamicObject[] loadOrgStrategyByOrgTeamIdList(Set<Long> orgTeamIdSet) {
    // Loads complete header objects rather than a field list, and includes disabled headers, since
    // only orgteam is filtered.
    QFilter filter = new QFilter("orgteam","in",orgTeamIdSet);

    return ORG_STRATEGY_HELPER.loadDynamicObjectArray(new QFilter[]{ filter });
  }

  /**
   * loadEmpStrategyByOrgTeamIdList
   */
  public static DynamicObject[] loadEmpStrategyByOrgTeamIdList(Set<Long> orgTeamIdSet) {
    // Complete employee headers for the given orgs, in any enable status.
    QFilter filter = new QFilter("orgteam","in",orgTeamIdSet);

    return EMP_STRATEGY_HELPER.loadDynamicObjectArray(new QFilter[]{ filter });
  }


  /**
   * 根据组织档案id停用行政组织的管理关系（针对已经启用过的行政组织关系）
   *
   * @param orgIdList  行政组织id
   */
  public static HRMServiceResult disableStrategyByOrg(List<Long> orgIdList) {
    // An empty input returns without marking failure, unlike the enable methods; nothing here
    // opens a transaction.
    HRMServiceResult result = StrategyApiServiceHelper.getResult();

    // 0、校验参数是否有效
    if (CollectionUtils.isEmpty(orgIdList)) {
      result.setMessage("disableStrategyByOrg() adminOrgIds is empty.");
      LOGGER.info(result.getMessage());
      return result;
    }
    LOGGER.info("disableStrategyByOrg() orgIdList:{}", orgIdList);

    // 1、先对组织策略进行停用，一并停用策略分录
    DynamicObject[] orgStrategyByOrgList = getOrgStrategyByOrgList(orgIdList);
    // Only enabled headers are fetched, so strategies that are already disabled are neither saved
    // again nor logged.
    if (!ObjectUtils.isEmpty(orgStrategyByOrgList)) {
      Stream.of(orgStrategyByOrgList).forEach(dy -> {
        // A header is closed with status "C" and enable "0", and each of its entries with
        // entryenable "0" and change type "0".
        dy.set("status", "C");
        dy.set("enable", "0");
        DynamicObjectCollection dynamicObjectCollection = dy.getDynamicObjectCollection(FIELD_ENTRYENTITY);
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
          dynamicObject.set(FIELD_ENTRY_ENABLE, "0");
          dynamicObject.set(FIELD_ENTRY_CHANGE_TYPE, "0");
        }
        // Writes back the collection that was just edited in place, so the save below includes the
        // entry changes.
        dy.set(FIELD_ENTRYENTITY, dynamicObjectCollection);
      });
      // Saved before the log task is queued, so the ORG_DISABLE log describes data that is already
      // persisted.
      ORG_STRATEGY_HELPER.save(orgStrategyByOrgList);
      // 异步保存停用日志
      ThreadPools.executeOnce(
          "kd.hr.hrcs.bussiness.service.StrategyHandleServiceHelper.disableStrategyByOrg.org",
          () -> StrategyLogServiceHelper.writeLog(orgStrategyByOrgList, orgStrategyByOrgList,
              StrategyLogServiceHelper.StrategyLogEnum.ORG_DISABLE, false)
      );
    } else {
      // If both the org and the employee lists are empty, the employee message set below replaces
      // this one.
      result.setMessage("disableStrategyByOrg() orgStrategyByOrgList is empty.");
    }


    // 2、在对人员策略进行停用，一并停用策略分录
    DynamicObject[] empStrategyByOrgList = getEmpStrategyByOrgList(orgIdList);
    // The employee strategies are disabled whether or not any org strategies were found.
    if (!ObjectUtils.isEmpty(empStrategyByOrgList)) {
      Stream.of(empStrategyByOrgList).forEach(dy -> {
        dy.set("status", "C");
        dy.set("enable", "0");
        DynamicObjectCollection dynamicObjectCollection = dy.getDynamicObjectCollection(FIELD_ENTRYENTITY);
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
          dynamicObject.set(FIELD_ENTRY_ENABLE, "0");
          dynamicObject.set(FIELD_ENTRY_CHANGE_TYPE, "0");
        }
        dy.set(FIELD_ENTRYENTITY, dynamicObjectCollection);
      });
      // The employee save is separate from the org save and not in a shared transaction here, so a
      // failure leaves the org strategies disabled.
      EMP_STRATEGY_HELPER.save(empStrategyByOrgList);
      // 异步保存停用日志
      ThreadPools.executeOnce(
          "kd.hr.hrcs.bussiness.service.StrategyHandleServiceHelper.disableStrategyByOrg.emp",
          () -> StrategyLogServiceHelper.writeLog(empStrategyByOrgList, empStrategyByOrgList,
              StrategyLogServiceHelper.StrategyLogEnum.ORG_DISABLE, false)
      );
    } else {
      result.setMessage("disableStrategyByOrg() empStrategyByOrgList is empty.");
    }

    LOGGER.info("disableStrategyByOrg() result:{}", result.getMessage());

    return result;
  }

  /**
   * 组织策略变化后，对子组织存储的骨干网组织进行同步处理.
   *
   * @param oldStrategy     oldStrategy  父组织变更之前的策略
   * @param newStrategy    current    父组织变更之后的策略
   * @param strategyTye    strategyTye  当前策略类型：人员或是组织
   */
  public static void sysnSubOrgStrategy(DynamicObject oldStrategy, DynamicObject newStrategy, String strategyTye) {

    // The caller supplies both images. Entries are paired by business field id, so a field in only
    // one image has no partner in the other map.
    DynamicObjectCollection newStrategyEntryEntitys = newStrategy.getDynamicObjectCollection(FIELD_ENTRYENTITY);
    DynamicObjectCollection oldStrategyEntryEntitys = oldStrategy.getDynamicObjectCollection(FIELD_ENTRYENTITY);

    LOGGER.info("StrategyServiceHelper--sysnSubOrgStrategy(),"
        + "newStrategy:{},strategyTye:{}", newStrategy.getLong("id"), strategyTye);

    // 管理关系修改前后的分录数据集合, KEY业务字段ID
    Map<Long, DynamicObject> newStrategyDysConvertToMap =
        strategyDysConvertToMap(newStrategyEntryEntitys);

    // Keyed by business field id; getChangeStrategyEntitys compares this map with the new one.
    Map<Long, DynamicObject> oldStrategyDysConvertToMap =
        strategyDysConvertToMap(oldStrategyEntryEntitys);

    // 业务字段和修改的字段集合,KEY 业务字段,
    Map<Long, List<String>> businessFieldChangeListMap =
        Maps.newHashMapWithExpectedSize(newStrategyEntryEntitys.size());

    // 骨干网发生变化的分录数据
    List<DynamicObject> hrbuChangedStrategyEntities =
        Lists.newArrayListWithCapacity(oldStrategyDysConvertToMap.size());

    Map<Long, List<StrategyChangeInfo>> changeInfoList = Maps.newHashMapWithExpectedSize(oldStrategyDysConvertToMap.size());

    // Output parameters: this call fills the changed-field lists per business field, the entries
    // whose HR business unit changed, and the change messages published below.
    StrategyHandleServiceHelper.getChangeStrategyEntitys(oldStrategyDysConvertToMap,newStrategyDysConvertToMap,
        businessFieldChangeListMap,hrbuChangedStrategyEntities, strategyTye, changeInfoList);

    Map<Long, List<DynamicObject>> bussinessfieldOrgListMap2 = Maps.newHashMapWithExpectedSize(hrbuChangedStrategyEntities.size());

    // Each changed entry is propagated on its own: its children's entries are rewritten, saved,
    // and grouped for project handling.
    for (DynamicObject strategyEntity : hrbuChangedStrategyEntities) {

      // 获取业务字段对应ID，自己
      Long bussinessFieldRealId = strategyEntity.getLong("bussinessfield.id");
      // 获取父及业务字段ID，用于重新赋值
      Long bussinessFieldId = strategyEntity.getLong("bussinessfield.bussinesstype.id");

      // 是否修改了原策略的业务组织
      boolean isSourceOrgChange = businessFieldChangeListMap.get(bussinessFieldRealId).contains("entrysourceorg");
      // 获取子组织策略分录集合
      List<DynamicObject> childStrategyEntrysDys =
          StrategyHandleServiceHelper.getChildStrategyEntrysDys(strategyTye, oldStrategyDysConvertToMap.get(bussinessFieldRealId), bussinessFieldRealId);

      // 没有下级组织集合
      if (ObjectUtils.isEmpty(childStrategyEntrysDys)) {
        // With no children, only the parent's own changed entry is queued for project handling,
        // and no entry table is saved.
        childStrategyEntrysDys.add(strategyEntity);
        // Grouped by the parent business type id rather than the entry's own field id; a later
        // entry with the same parent type replaces the earlier list.
        bussinessfieldOrgListMap2.put(bussinessFieldId, childStrategyEntrysDys);
        continue;
      }

      // 同步下级分录的业务组织
      childStrategyEntrysDys.forEach(dy -> {
        // Children take the new entry of the same business field. The HR business unit is always
        // copied, while the source org is copied only when it was among the changed fields.
        DynamicObject newDynamicObjectTemp = newStrategyDysConvertToMap.get(bussinessFieldRealId);
        // 赋值主营业务组织
        dy.set("hrbu", newDynamicObjectTemp.get("entryhrbu"));
        // 原策略业务组织发生了变化
        if (isSourceOrgChange) {
          dy.set("sourceorg", newDynamicObjectTemp.get("entrysourceorg.id"));
        }
        // The effective date becomes the time of the sync, not the date of the parent's change.
        dy.set("effdt", new Date());
      });

      // Only the exact string "emp" selects the employee entry table; any other value writes org
      // entries.
      if (strategyTye.equals("emp")) {
        new HRBaseServiceHelper("hrcs_empstrentry").save(childStrategyEntrysDys.toArray(new DynamicObject[0]));
      } else {
        new HRBaseServiceHelper("hrcs_orgstrentry").save(childStrategyEntrysDys.toArray(new DynamicObject[0]));
      }

      // The parent's entry is added after the save, so it reaches project handling without being
      // written to the child entry table.
      childStrategyEntrysDys.add(strategyEntity);
      bussinessfieldOrgListMap2.put(bussinessFieldId, childStrategyEntrysDys);
    }

    // One asynchronous publish covers every change message collected by getChangeStrategyEntitys,
    // queued after all child saves have run.
    ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.StrategyServiceHelper.publishMsg"
        , () -> StrategyChangeServiceHelper.batchPublishMsg(changeInfoList));

    // Project handling below runs once per parent business type key, passing the child entries
    // together with the parent's own entry.
    LOGGER.info("StrategyServiceHelper--sysnSubOrgStrategy(),bussinessfieldOrgListMap2:{}", bussinessfieldOrgListMap2.size());
    // 处理项目组织的管理关系
    bussinessfieldOrgListMap2.forEach((key, value) -> handleProjChildStrategyEntities(strategyTye, key, value));
  }

  /**
   * 处理 项目管理关系相关.
   *
   * @param strategyTye 人员或组织标识
   * @param changedHROrg changedHROrg
   */
  public static void handleProjChildStrategyEntities(String strategyTye, Table<Long, Long, Long> changedHROrg) {

    // 1、查询需要修改的策略分录
    List<DynamicObject> projChildStrategyEntrysDys =
        Lists.newArrayListWithCapacity(changedHROrg.size());

    // 项目人员与组织数据实例对象
    HRBaseServiceHelper projHRBaseServiceHelper;
    // Entity number of the project header, used to type the log records; the entry helper chosen
    // alongside it is the one that saves.
    String projteamStrategyNum;
    // Only "emp" selects the project employee entities; any other value uses the project org
    // entities.
    if (strategyTye.equals("emp")) {
      projHRBaseServiceHelper = new HRBaseServiceHelper("hrcs_projempstrentry");
      projteamStrategyNum = "hrcs_projempstrategy";
    } else {
      projHRBaseServiceHelper = new HRBaseServiceHelper("hrcs_projorgstrentry");
      projteamStrategyNum = "hrcs_projorgstrategy";
    }

    // 保存策略变化记录，后续推送第三方
    Table<Long, Long, List<StrategyChangeInfo>> btToChangeInfo = HashBasedTable.create();

    // For each cell, the row key is passed as the single org id, the column key as the business
    // field, and the value as the HR org id. Matching entries collect into one shared list, and
    // each cell gets its own change list.
    changedHROrg.cellSet().forEach(cell -> {
      List<StrategyChangeInfo> changeInfoList =
          Lists.newArrayListWithExpectedSize(16);

      ProjStrategyServiceHelper.getChildStrategyEntrysDys(0L,cell.getColumnKey(),
          Collections.singletonList(cell.getRowKey()),cell.getValue(),projChildStrategyEntrysDys,projHRBaseServiceHelper,
          strategyTye, changeInfoList);
      // Change lists stay keyed by the same row and column, so each message can later be published
      // with its business field.
      btToChangeInfo.put(cell.getRowKey(), cell.getColumnKey(), changeInfoList);
    });

    // 2、保存日志使用
    Set<Long> oldEntryIds = projChildStrategyEntrysDys.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
    // The before image is queried before the save below. Moving it after the save would log
    // the new values as the old ones.
    DynamicObject[] oldDy = projHRBaseServiceHelper.query("parent,strategy,hrbu.name,inheritedorg,effdt,bussinessfield",
        new QFilter[]{new QFilter("id","in",oldEntryIds)});
    // 3、存储
    DynamicObject[] saveDy = projChildStrategyEntrysDys.toArray(new DynamicObject[0]);
    // A single save of all entries collected across every cell.
    projHRBaseServiceHelper.save(saveDy);

    // With nothing saved, neither the log nor any message is queued.
    if(saveDy.length > 0 ){
      // The log pairs the saved entries with the before image queried earlier, under
      // INHERITEDORG_MODIFY and typed as the project header entity.
      ThreadPools.executeOnce(
          "kd.hr.hrcs.bussiness.service.StrategyServiceHelper.handleProjChildStrategyEntities",
          () -> StrategyLogServiceHelper
              .writeLog(saveDy, oldDy, StrategyLogServiceHelper.StrategyLogEnum.INHERITEDORG_MODIFY, true,
                  new DynamicObjectType(projteamStrategyNum))
      );
      // 变更消息推送第三方
      btToChangeInfo.rowMap().forEach((orgId, map) ->
          map.forEach((key, value) ->
              ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.StrategyServiceHelper.publishMsg",
                  () -> StrategyChangeServiceHelper.publishMsg(key, value)))
      );
    }
  }

  /**
   * 处理项目档案下的母子组织管理关系的传递.
   *
   * @param strategyTye 人员或组织标识
   * @param bussinessFieldId 业务字段
   * @param hrbuChangedStrategyEntities hrbuChangedStrategyEntities
   */
  public static void handleProjChildStrategyEntities(String strategyTye, Long bussinessFieldId,
      List<DynamicObject> hrbuChangedStrategyEntities) {

    // 1、查询需要修改的策略分录
    List<DynamicObject> projChildStrategyEntrysDys =
        Lists.newArrayListWithCapacity(hrbuChangedStrategyEntities.size());

    // 项目人员与组织数据实例对象
    HRBaseServiceHelper projHRBaseServiceHelper;
    // Project header entity number, used only to type the log records.
    String projteamStrategyNum;
    // "emp" selects the project employee entities; everything else selects the project org
    // entities.
    if (strategyTye.equals("emp")) {
      projHRBaseServiceHelper = new HRBaseServiceHelper("hrcs_projempstrentry");
      projteamStrategyNum = "hrcs_projempstrategy";
    } else {
      projHRBaseServiceHelper = new HRBaseServiceHelper("hrcs_projorgstrentry");
      projteamStrategyNum = "hrcs_projorgstrategy";
    }

    // 保存策略变化记录，后续推送第三方
    List<StrategyChangeInfo> changeInfoList =
        Lists.newArrayListWithExpectedSize(hrbuChangedStrategyEntities.size());

    // Items can be a parent's header entry or a child entry-table row. Header entries use
    // entryorgteam and entryhrbu, while other rows use orgteam and hrbu.
    for (DynamicObject dy : hrbuChangedStrategyEntities) {
      boolean flag = dy.getDynamicObjectType() instanceof EntryType;
      if(flag){
        ProjStrategyServiceHelper.getChildStrategyEntrysDys(0L,bussinessFieldId,
            Collections.singletonList(dy.getLong("entryorgteam.id")),dy.getDynamicObject("entryhrbu"),
            projChildStrategyEntrysDys,projHRBaseServiceHelper, strategyTye, changeInfoList);
      }else{
        ProjStrategyServiceHelper.getChildStrategyEntrysDys(0L,bussinessFieldId,
            Collections.singletonList(dy.getLong("orgteam.id")),dy.getDynamicObject("hrbu"),
            projChildStrategyEntrysDys,projHRBaseServiceHelper, strategyTye, changeInfoList);
      }
    }

    // 2、保存日志使用
    Set<Long> oldEntryIds = projChildStrategyEntrysDys.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
    // Read before the save below, so the log's old image holds the values the entries had before
    // this update.
    DynamicObject[] oldDy = projHRBaseServiceHelper.query("parent,strategy,hrbu.name,inheritedorg,effdt,bussinessfield",
        new QFilter[]{new QFilter("id","in",oldEntryIds)});
    // 3、存储
    DynamicObject[] saveDy = projChildStrategyEntrysDys.toArray(new DynamicObject[0]);
    // Saves every project entry collected across the input list in one call.
    projHRBaseServiceHelper.save(saveDy);

    // An empty save skips both the log and the message push.
    if(saveDy.length > 0 ){
      ThreadPools.executeOnce(
          "kd.hr.hrcs.bussiness.service.StrategyServiceHelper.handleProjChildStrategyEntities",
          () -> StrategyLogServiceHelper
              .writeLog(saveDy, oldDy, StrategyLogServiceHelper.StrategyLogEnum.INHERITEDORG_MODIFY, true,
                  new DynamicObjectType(projteamStrategyNum))
      );
      // 变更消息推送第三方
      ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.StrategyServiceHelper.publishMsg"
          , () -> StrategyChangeServiceHelper.publishMsg(bussinessFieldId, changeInfoList));
    }
  }

  /**
   * 分录数据集合转 Map.
   *
   * @param newStrategyEntitys newStrategyEntitys
   */
  private static Map<Long, DynamicObject> strategyDysConvertToMap(
      DynamicObjectCollection newStrategyEntitys) {

    // Keys each entry by business field id. When two entries share a field, the later one replaces
    // the earlier.
    Map<Long, DynamicObject> map =
        Maps.newHashMapWithExpectedSize(newStrategyEntitys.size());

    for (DynamicObject entity : newStrategyEntitys) {
      map.put(entity.getLong("bussinessfield.id"), entity);
    }

    return map;
  }

  /**
   * 组织变动之后处理变动组织的相关管理关系（跨集团调整）.
   *
   * @param list            变动之后组织详情与当前组织之前组织详情
   */
  public static HRMServiceResult synStrategyAfterOrgChangedPassCompany(List<Map<Long, DynamicObject>> list) {
    // Each map is handled in list order; within a map the copy runs before the disable.
    HRMServiceResult result = StrategyApiServiceHelper.getResult();
    // 0、校验参数
    if (CollectionUtils.isEmpty(list)) {
      result.setSuccess(false);
      result.setMessage("synStrategyAfterOrgChangedPassCompany() list is empty.");
      LOGGER.info(result.getMessage());
      return result;
    }
    LOGGER.info("synStrategyAfterOrgChangedPassCompany() list:{}", list);

    // One transaction spans every map, so a failure on any of them rolls back all the copies and
    // disables done before it.
    TXHandle txHandle = TX.required();
    try{
      // The copy runs before the disable, so copyStrategyByOrg is called while the org's
      // strategies are still in their original state.
      for (Map<Long, DynamicObject> map : list) {
        // 将调整组织相关管理关系按照新的是否集团规则，进行映射对应
        StrategyHandleServiceHelper.copyStrategyByOrg(map);

        // 将原来的策略进行删除，或者停用
        StrategyHandleServiceHelper.disableStrategyCrossByOrg(map);
      }
    }catch (RuntimeException e){
      // Only RuntimeException is caught; after rollback is marked it is rethrown, so the failure
      // result is not returned.
      result.setSuccess(false);
      result.setMessage(e.getMessage());
      LOGGER.error("synStrategyAfterOrgChangedPassCompany() error:{}",e.getMessage());
      txHandle.markRollback();
      throw e;
    }
    finally {
      txHandle.close();
    }
    LOGGER.info("synStrategyAfterOrgChangedPassCompany() result:{}", result.getMessage());

    return result;
  }

  /**
   * 根据组织档案id查询行政组织的管理关系（针对已经启用过的行政组织关系）
   *
   * @param orgIds  行政组织id集合
   */
  public static DynamicObject[] getOrgStrategyAllFieldsByOrgList(List<Object> orgIds) {
    // Enabled org headers with the wide field list, for callers that need every header and entry
    // column.
    QFilter orgFilter = new QFilter("orgteam", "in", orgIds);
    QFilter enableFilter = new QFilter("enable", "=", "1");
    return ORG_STRATEGY_HELPER.query(STRATEGYBYORGS_ALL_FEILDS, new QFilter[] {orgFilter, enableFilter});
  }

  /**
   * 查询人员策略全字段
   *
   * @param orgIds  行政组织id集合
   */
  public static DynamicObject[] getEmpStrategyAllFieldsByOrgList(List<Object> orgIds) {
    // Enabled employee headers with the same wide field list.
    QFilter orgFilter = new QFilter("orgteam", "in", orgIds);
    QFilter enableFilter = new QFilter("enable", "=", "1");
    return EMP_STRATEGY_HELPER.query(STRATEGYBYORGS_ALL_FEILDS, new QFilter[] {orgFilter, enableFilter});
  }

  /**
   * 根据业务对象和策略编码查询策略类型.
   */
  public static DynamicObject getStrategyTypeByBussinessfieldAndNumber(Long bussinessObjectId, String strategyType) {
    // The value passed as bussinessObjectId is compared against bussinessfield.id, not against a
    // business object.
    HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_strategy");
    QFilter filter = new QFilter("bussinessfield.id","=", bussinessObjectId);
    QFilter strategyTypeFilter = new QFilter("strategytype","=",strategyType);
    // queryOriginalOne returns at most one strategy type row with only its id, business field and
    // type code.
    return helper.queryOriginalOne("id,bussinessfield,strategytype",new QFilter[]{filter,strategyTypeFilter});
  }

  /**
   * 判断策略项目是否在初始化中.
   *
   * @param pageCache 页面缓存
   */
  public static boolean checkIsStrategyIniting(IPageCache pageCache) {
    // The two page cache keys hold "doing" while the matching initialization runs; either one
    // counts as busy.
    String orgInitFlag = pageCache.get("InitOrgStrategyService");
    String empInitFlag = pageCache.get("InitEmpStrategyService");
    return HRStringUtils.equals(orgInitFlag, "doing") || HRStringUtils.equals(empInitFlag, "doing");
  }

  /**
   * 初始化策略按钮点击事件.
   */
  public static void itemClickInitStrategy(IFormView formView, IPageCache pageCache, InitStrategyService service) {

    // A running initialization blocks a second start; the user gets the retry message and the form
    // action is sent without calling the service.
    if(checkIsStrategyIniting(pageCache)){
      String message = ResManager.loadKDString("已有员工或组织管理关系策略初始化中，请 10 分钟后重试或查看列表！", "ManageStrategyQueryPlugin_1",
          "hrmp-hrcs-formplugin", new Object[0]);
      formView.showSuccessNotification(message, 3000);
      formView.sendFormAction(formView);
      return;
    }

    // The service gets the same page cache that checkIsStrategyIniting reads, so the recheck below
    // can see the flags it writes.
    service.setPageCache(pageCache);
    service.initStrategy();
    // 休眠一下
    try {
      // After a 15 ms pause the flags are read again: still "doing" shows the started message,
      // anything else shows completion.
      Thread.sleep(15L);
      // 3.判断是否初始化完成
      if(checkIsStrategyIniting(pageCache)){
        String message = ResManager.loadKDString("已启动初始化，请 10 分钟后查看列表！", "ManageStrategyQueryPlugin_2",
            "hrmp-hrcs-formplugin", new Object[0]);
        formView.showSuccessNotification(message, 3000);
        formView.sendFormAction(formView);
      }else{
        String message = ResManager.loadKDString("初始化完成！", "ManageStrategyQueryPlugin_3",
            "hrmp-hrcs-formplugin", new Object[0]);
        formView.showSuccessNotification(message, 3000);
        formView.sendFormAction(formView);
      }
    } catch (InterruptedException exception) {
      // An interrupted sleep surfaces as a KDBizException carrying the interruption message.
      throw new KDBizException(exception.getMessage());
    }
  }

  /**
   * 记录失败操作日志.
   *
   * @param operationName 业务操作名称
   * @param exception     异常信息定义
   * @param entityNum     记录数据的实体
   */
  public static void writeOperationLog(String operationName, Exception exception, String entityNum) {
    // The exception must not be null, because its message is read below to build the log
    // description.
    LOGGER.info("writeOperationLog,operationName:{},description:{},entityNum:{}",
        operationName, exception, entityNum);
    List<AppLogInfo> appLogInfoList = Lists.newArrayListWithExpectedSize(16);
    AppLogInfo appLogInfo = new AppLogInfo();
    appLogInfo.setOpName(operationName);
    // An exception with an empty message gets the localized "program error, see monitor log" text
    // instead.
    appLogInfo.setOpDescription(StringUtils.isEmpty(exception.getMessage()) ?
        ResManager.loadKDString("程序错误，请查看monitor日志。", "StrategyServiceHelper_0",
            "hrmp-hrcs-business") : exception.getMessage());
    appLogInfo.setBizObjID(entityNum);
    // The log is tied to the hrcs application and to the user of the current request.
    appLogInfo.setBizAppID(AppMetadataCache.getAppInfo("hrcs").getId());
    appLogInfo.setUserID(RequestContext.get().getCurrUserId());
    appLogInfoList.add(appLogInfo);

    ILogService service = ServiceFactory.getService(ILogService.class);
    // A single-entry batch is passed to the platform log service.
    service.addBatchLog(appLogInfoList);
  }
}
