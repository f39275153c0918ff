/*
 * Handles list operations for dynamic-permission data sources before the platform runs them, and
 * finishes some of them itself. Export builds insert scripts for six tables (the header, its
 * language table, two entry tables and their language tables), saves each script as a temporary
 * file, zips the files and opens the download. Enable first disables every other data source that
 * has the same entity type. Disable and delete check whether a scene of the same entity type is
 * used by a scheme; if so, they cancel the operation and show a confirm dialog. confirmCallBack
 * then disables or deletes on Yes, reading what to act on from the custom value string passed
 * through the dialog.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.hr.hbp.business.service.operatelog.OperateLogService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hrcs.formplugin.common.ComPrompts;
import kd.hr.hrcs.formplugin.common.HrcsFormpluginRes;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * Title: 动态权限数据源-列表插件
 * </p>
 */
public class DynaDatasourceListPlugin extends HRDataBaseList{

    /** 实体类型属性ID */
    private static final String ENTITYTYPE_ID = "entitytype.id";

    /**
     * 生成导出SQL脚本
     *
     * @param mainEntityPkKeys 主表主键列表
     */
    private void exportSql(Set<Object> mainEntityPkKeys) {
        // 导出文件名称追加时间
        String exportFileTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

        // 生成SQL脚本
        String routefield = "hmp";
        // 主表
        String url1 = exportSqlFile(genDynaDataSourceSql(routefield, mainEntityPkKeys), false, exportFileTime);
        // 主表语言版
        String url2 = exportSqlFile(genDynaDataSourceLSql(routefield, mainEntityPkKeys), false, exportFileTime);
        // 人员条件分录
        String url3 = exportSqlFile(genDynaDsPersonEntrySql(routefield, mainEntityPkKeys), false, exportFileTime);
        // 人员条件分录语言版
        String url4 = exportSqlFile(genDynaDsPersonEntryLSql(routefield, mainEntityPkKeys), false, exportFileTime);
        // 数据源参数分录
        String url5 = exportSqlFile(genDynaDsParamEntrySql(routefield, mainEntityPkKeys), false, exportFileTime);
        // 数据源参数分录语言版
        String url6 = exportSqlFile(genDynaDsParamEntryLSql(routefield, mainEntityPkKeys), false, exportFileTime);

        // Collects the six download URLs. A generator returns an empty map when its key set is
        // empty, and exportSqlFile then returns null for that table. For example, if the selected
        // data sources have no person entries, entryIds is empty and url4 is null.
        List<String> targetUrls = new ArrayList<>(6);
        targetUrls.add(url1);
        targetUrls.add(url2);
        targetUrls.add(url3);
        targetUrls.add(url4);
        targetUrls.add(url5);
        targetUrls.add(url6);
        // Drops null or blank URLs so that only tables that produced a script go into the zip;
        // isNotBlank is false for null.
        String[] targetUrlArray = targetUrls.stream().filter(StringUtils::isNotBlank).toArray(String[]::new);
        // Packs the saved script files into one zip in the temp file cache. The zip name is
        // formatted with the same 14-digit timestamp used in each script file name, so all files
        // from one export share it.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().compress(
            String.format(Locale.ROOT,
                ResManager.loadKDString("\u52a8\u6001\u6388\u6743\u6570\u636e\u6e90\u811a\u672c-%s.zip",
                    HrcsFormpluginRes.DynaDatasourceListPlugin_2.resId(), "hrmp-hrcs-formplugin"),
                exportFileTime),
            targetUrlArray, 5000);
        // Opens the zip URL in the client, which starts the download; the export ends here.
        this.getView().openUrl(url);
    }

    /**
     * 根据主表数据生成导出SQL脚本
     *
     * @param sqlMap 存有SQL脚本的Map对象
     * @param isCombine 是否合并主子表
     * @param exportFileTime 导出文件名称追加时间
     */
    private String exportSqlFile(Map<String, Object> sqlMap, boolean isCombine, String exportFileTime) {
        // Reads the script text produced by genInsertSQLScript. An empty map from a generator has
        // no "sql" key, so sql is null and is returned unchanged.
        String sql = (String)sqlMap.get("sql");
        if (StringUtils.isBlank(sql)) {
            // A null or blank script is passed back as is, and exportSql filters it out before
            // zipping.
            return sql;
        }
        // Every call in exportSql passes false, so each table gets its own file named after the
        // table in "fromfield".
        if (!isCombine) {
            // 主子表分别导出
            return exportSqlFile((String)sqlMap.get("fromfield"), sql, exportFileTime);
        } else {
            // 主子表合并，直接返回SQL
            return sql;
        }
    }

    /**
     * 生成动态权限数据源导出SQL脚本
     *
     * @param routefield 数据中心
     * @param mainEntityPkKeys 数据源主键列表
     */
    private static Map<String, Object> genDynaDataSourceSql(String routefield, Set<Object> mainEntityPkKeys) {
        // 筛选字段（表字段，非实体字段）
        String selectField = "fid, fcreatorid, fcreatetime, fmodifierid, fmodifytime, fdescription, "
            + "fentitytypeid, fissyspreset, fenable, fdisablerid, fdisabledate";
        // 表名（数据库中表名）
        String fromfield = "t_hrcs_dynadatasource";
        // 过滤条件
        String wherefield =
            "fid in (" + mainEntityPkKeys.stream().map(Object::toString).collect(Collectors.joining(",")) + ")";
        // 解决where in () 数据为空时，sql脚本生成不完整
        if (wherefield.contains("()")) {
            // The joined key list is empty only when the set is empty, giving "fid in ()".
            // Returning an empty map avoids a statement with an empty IN list; the map has no
            // "sql" key, so no file is written.
            return new HashMap<>(0);
        }
        // 排序字段
        String orderfield = "fenable DESC, fcreatetime DESC";
        // 其他参数
        String textfield = "";

        // The builder's map carries the script under "sql". Adding "fromfield" lets exportSqlFile
        // name the file after the table.
        Map<String, Object> sqlMap = genInsertSQLScript(routefield, selectField, fromfield, wherefield, orderfield, textfield);
        sqlMap.put("fromfield", fromfield);
        return sqlMap;
    }

    /**
     * 生成动态权限数据源语言版导出SQL脚本
     *
     * @param routefield 数据中心
     * @param mainEntityPkKeys 数据源主键列表
     */
    private static Map<String, Object> genDynaDataSourceLSql(String routefield, Set<Object> mainEntityPkKeys) {
        // 筛选字段（表字段，非实体字段）
        String selectField = "fpkid, fid, flocaleid, fdescription";
        // 表名（数据库中表名）
        String fromfield = "t_hrcs_dynadatasource_l";
        // 过滤条件
        String wherefield =
            "fid IN (" + mainEntityPkKeys.stream().map(Object::toString).collect(Collectors.joining(",")) + ")";
        // 解决where in () 数据为空时，sql脚本生成不完整
        if (wherefield.contains("()")) {
            // Same empty-key guard as the header table: an empty map means no language file is
            // produced.
            return new HashMap<>(0);
        }
        // Appended only after the emptiness check, so the "()" test still sees the bare IN list.
        // It limits the script to one locale.
        wherefield += " AND flocaleid = 'zh_CN'";
        // 排序字段
        String orderfield = "fid";
        // 其他参数
        String textfield = "";

        // The same table name is stored as "fromfield" and is reused as the file name prefix.
        Map<String, Object> sqlMap = genInsertSQLScript(routefield, selectField, fromfield, wherefield, orderfield, textfield);
        sqlMap.put("fromfield", fromfield);
        return sqlMap;
    }

    /**
     * 生成人员条件分录导出SQL脚本
     *
     * @param routefield 数据中心
     * @param mainEntityPkKeys 主表数据
     */
    private static Map<String, Object> genDynaDsPersonEntrySql(String routefield, Set<Object> mainEntityPkKeys) {
        // 筛选字段（表字段，非实体字段）
        String selectField = "fid, fentryid, fseq, fpropkey, fpropname, fpropentitytype, fpersonclass, fpersontype";
        // 表名（数据库中表名）
        String fromfield = "t_hrcs_dynadspersonentry";
        // 过滤条件
        String wherefield =
            "fid in (" + mainEntityPkKeys.stream().map(Object::toString).collect(Collectors.joining(",")) + ")";
        // 解决where in () 数据为空时，sql脚本生成不完整
        if (wherefield.contains("()")) {
            // Entry rows are selected by header fid, so an empty header set also yields no entry
            // file.
            return new HashMap<>(0);
        }

        // 排序字段
        String orderfield = "fentryid ASC, fid DESC";
        // 其他参数
        String textfield = "";

        // Rows are ordered by entry id within the script, which fixes the order of the insert
        // statements.
        Map<String, Object> sqlMap = genInsertSQLScript(routefield, selectField, fromfield, wherefield, orderfield, textfield);
        sqlMap.put("fromfield", fromfield);
        return sqlMap;
    }

    /**
     * 生成人员条件分录语言版
     *
     * @param routefield 数据中心
     * @param mainEntityPkKeys 主表数据ID
     */
    private static Map<String, Object> genDynaDsPersonEntryLSql(String routefield, Set<Object> mainEntityPkKeys) {
        // The entry language table is keyed by entry id, not header id, so the entry ids are first
        // loaded through the entity with only the person entry selected.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynadatasource");
        DynamicObject[] dyns =
            serviceHelper.query("personentry", new QFilter[] {HRQFilterHelper.buildIn("id", mainEntityPkKeys)});
        // The set is sized at twice the header count only as a starting capacity; it grows when
        // headers have more entries.
        Set<Object> entryIds = new HashSet<>(dyns.length * 2);
        for (DynamicObject dyn : dyns) {
            DynamicObjectCollection personEntry = dyn.getDynamicObjectCollection("personentry");
            if (CollectionUtils.isNotEmpty(personEntry)) {
                // Merges entry ids from all headers. Headers without person entries add nothing,
                // and if none have entries the set stays empty and the guard below returns an
                // empty map.
                entryIds.addAll(personEntry.stream().map(item -> item.get("id")).collect(Collectors.toSet()));
            }
        }
        // 筛选字段（表字段，非实体字段）
        String selectField = "fpkid, fentryid, flocaleid, fpropname";
        // 表名（数据库中表名）
        String fromfield = "t_hrcs_dynadspersonentry_l";
        // 过滤条件
        String wherefield =
            "fentryid in (" + entryIds.stream().map(Object::toString).collect(Collectors.joining(",")) + ")";
        // 解决where in () 数据为空时，sql脚本生成不完整
        if (wherefield.contains("()")) {
            // Reached when no selected data source has a person entry, so the zip contains no
            // person-entry language file.
            return new HashMap<>(0);
        }
        wherefield += " AND flocaleid = 'zh_CN'";
        // 排序字段
        String orderfield = "fentryid ASC";
        // 其他参数
        String textfield = "";

        // The builder runs the query on the route passed in ("hmp" from exportSql) and returns the
        // script map.
        Map<String, Object> sqlMap = genInsertSQLScript(routefield, selectField, fromfield, wherefield, orderfield, textfield);
        sqlMap.put("fromfield", fromfield);
        return sqlMap;
    }

    /**
     * 生成数据源参数分录导出SQL脚本
     *
     * @param routefield 数据中心
     * @param mainEntityPkKeys 主表数据
     */
    private static Map<String, Object> genDynaDsParamEntrySql(String routefield, Set<Object> mainEntityPkKeys) {
        // 筛选字段（表字段，非实体字段）
        String selectField = "fid, fentryid, fseq, fruleparamid, ftype, fpropkey, fpropname, fdescription, "
            + "fmserviceappid, fmserviceclass, fmservicemethod";
        // 表名（数据库中表名）
        String fromfield = "t_hrcs_dynadsparamentry";
        // 过滤条件
        String wherefield =
            "fid in (" + mainEntityPkKeys.stream().map(Object::toString).collect(Collectors.joining(",")) + ")";
        // 解决where in () 数据为空时，sql脚本生成不完整
        if (wherefield.contains("()")) {
            return new HashMap<>(0);
        }
        // 排序字段
        String orderfield = "fentryid ASC, fid DESC";
        // 其他参数
        String textfield = "";

        Map<String, Object> sqlMap = genInsertSQLScript(routefield, selectField, fromfield, wherefield, orderfield, textfield);
        sqlMap.put("fromfield", fromfield);
        return sqlMap;
    }

    /**
     * 生成数据源参数分录语言版SQL脚本
     *
     * @param routefield 数据中心
     * @param mainEntityPkKeys 主表数据ID
     */
    private static Map<String, Object> genDynaDsParamEntryLSql(String routefield, Set<Object> mainEntityPkKeys) {
        // Same two-step lookup as the person entries: load the parameter entry ids through the
        // entity, then select language rows by those ids.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynadatasource");
        DynamicObject[] dyns =
            serviceHelper.query("paramentry", new QFilter[] {HRQFilterHelper.buildIn("id", mainEntityPkKeys)});
        // Initial capacity only; the set holds the distinct parameter entry ids of all selected
        // headers.
        Set<Object> entryIds = new HashSet<>(dyns.length * 2);
        for (DynamicObject dyn : dyns) {
            DynamicObjectCollection personEntry = dyn.getDynamicObjectCollection("paramentry");
            if (CollectionUtils.isNotEmpty(personEntry)) {
                // Collects the parameter entry ids; a null collection or one with no items is
                // skipped.
                entryIds.addAll(personEntry.stream().map(item -> item.get("id")).collect(Collectors.toSet()));
            }
        }
        // 筛选字段（表字段，非实体字段）
        String selectField = "fpkid, fentryid, flocaleid, fpropname, fdescription";
        // 表名（数据库中表名）
        String fromfield = "t_hrcs_dynadsparamentry_l";
        // 过滤条件
        String wherefield =
            "fentryid in (" + entryIds.stream().map(Object::toString).collect(Collectors.joining(",")) + ")";
        // 解决where in () 数据为空时，sql脚本生成不完整
        if (wherefield.contains("()")) {
            // Returns an empty map when no selected header has parameter entries, so this table is
            // left out of the zip.
            return new HashMap<>(0);
        }
        wherefield += "AND flocaleid = 'zh_CN'";
        // 排序字段
        String orderfield = "fentryid ASC";
        // 其他参数
        String textfield = "";

        // Tags the result with the table name so the saved file is named after it.
        Map<String, Object> sqlMap = genInsertSQLScript(routefield, selectField, fromfield, wherefield, orderfield, textfield);
        sqlMap.put("fromfield", fromfield);
        return sqlMap;

    }

    /**
     * 根据主表数据生成导出SQL脚本
     *
     * @param fileName 文件名称
     * @param sql SQL
     * @param exportFileTime 导出文件名称追加时间
     * @return 下载路径
     */
    private String exportSqlFile(String fileName, String sql, String exportFileTime) {
        // Builds the file name from the table name, a hyphen, the shared timestamp and ".sql".
        String sqlFileName = String.format("%s-%s.sql", fileName, exportFileTime);
        // Encodes the script as UTF-8, and try-with-resources closes the stream after the cache
        // has read it.
        try (InputStream ins = new ByteArrayInputStream(sql.getBytes(StandardCharsets.UTF_8))) {
            // Returns the cache URL that exportSql later passes to compress.
            return exportFile(ins, sqlFileName);
        } catch (Exception e) {
            // Any failure while saving is rethrown as a KDException with the download-failed error
            // code, which aborts the whole export.
            throw new KDException(e, BosErrorCode.downloadFailed,
                new Object[] {String.format("KSQLExpPlugin error:%s.", e.getMessage())});
        }
    }

    /**
     * Note the argument order: the builder takes the table name before the column list, which is
     * the reverse of this method's parameters.
     */
    private static Map<String, Object> genInsertSQLScript(String routefield, String selectField, String fromfield,
                                                          String wherefield, String orderfield, String textfield) {
        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
        try {
            // DBRoute.of picks the database route named by routefield; the returned map is what
            // the generators extend with "fromfield".
            Map<String, Object> map = builder.genInsertSQLScript(DBRoute.of(routefield), fromfield, selectField,
                wherefield, orderfield, textfield);
            return map;
        } catch (Exception e) {
            // Builder failures become a KDBizException with the message text wrapped, so a failed
            // table stops the export.
            throw new KDBizException(e, BosErrorCode.bOS,
                new Object[] {String.format("KSQLExpPlugin Error:%s.", e.getMessage())});
        }
    }

    /**
     * Stores the stream in the temporary file cache under the given name and returns a URL for it;
     * the last argument is the same 5000 that compress receives.
     */
    private String exportFile(InputStream ins, String sqlFileName) {
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(sqlFileName, ins, 5000);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Lets the base list run its checks first; if it has already cancelled the operation,
        // nothing below runs.
        super.beforeDoOperation(args);
        if (args.isCancel()) {
            return;
        }
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        // With no selected rows there is no key to act on, so the operation proceeds without
        // checks.
        if (CollectionUtils.isEmpty(listSelectedData)) {
            return;
        }

        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        // Only the first row's key is read. Enable and disable use it after isSelectMult has
        // ensured there is exactly one row.
        Object primaryKeyValue = listSelectedData.get(0).getPrimaryKeyValue();
        switch (operateKey) {
            case "do_exportsql":
                // Export is done entirely in this plugin, so the platform operation is cancelled
                // before building the scripts.
                args.setCancel(true);
                // 导出sql脚本
                Set<Object> mainEntityPkKeys =
                    listSelectedData.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
                exportSql(mainEntityPkKeys);
                break;
            case "enable":
                // 启用
                if (isSelectMult(listSelectedData, true)) {
                    args.setCancel(true);
                    return;
                }
                HRBaseServiceHelper service = new HRBaseServiceHelper("hrcs_dynadatasource");
                // Loads the selected data source with its entity type id. If it comes back empty,
                // the other data sources are left unchanged.
                DynamicObject entitytypeDyn = service.queryOne(ENTITYTYPE_ID, primaryKeyValue);
                if (ObjectUtils.isNotEmpty(entitytypeDyn)) {
                    // Loads every other data source with the same entity type, excluding the
                    // selected one by id, and sets each to "0". Because the operation is not
                    // cancelled, the platform enable then runs for the selected row, leaving it as
                    // the only one enabled for that entity type.
                    DynamicObject[] dyns = service.loadDynamicObjectArray(new QFilter[] {
                        new QFilter("entitytype", "=", entitytypeDyn.get(ENTITYTYPE_ID)),
                        new QFilter("id", "!=", entitytypeDyn.get("id"))});
                    for (DynamicObject dyn : dyns) {
                        dyn.set("enable", "0");
                    }
                    service.update(dyns);
                }
                break;
            case "disable":
                // 禁用
                if (isSelectMult(listSelectedData, false)) {
                    args.setCancel(true);
                    return;
                }
                HRBaseServiceHelper dynaDataSourceServiceHelper = new HRBaseServiceHelper("hrcs_dynadatasource");
                // Reads the selected row with its entity type id and name, as the name is needed
                // by checkRel; get(0) expects the row to exist.
                DynamicObjectCollection dynaDataSourceDyns = dynaDataSourceServiceHelper.queryOriginalCollection(
                    "id, entitytype.id, entitytype.name, issyspreset, enable", new QFilter[] {
                        new QFilter("id", "=", primaryKeyValue)
                    });
                String enable = dynaDataSourceDyns.get(0).getString("enable");
                // Only an enabled data source is checked for scheme use; disabling a row that is
                // not "1" goes straight to the platform operation.
                if ("1".equals(enable)) {
                    List<String> usedDataSourceNames = checkRel(dynaDataSourceDyns);
                    if (CollectionUtils.isNotEmpty(usedDataSourceNames)) {
                        ConfirmCallBackListener confirmListener =
                            new ConfirmCallBackListener("callBackId_disable_existrel", this);
                        // The row key is passed as the dialog's custom value string, and
                        // confirmCallBack parses it back with Long.parseLong.
                        getView().showConfirm(
                            ResManager.loadKDString("\u5df2\u5173\u8054\u76f8\u5173\u7684\u52a8\u6001\u6388\u6743\u65b9\u6848\uff0c\u7981\u7528\u540e\uff0c\u5c06\u65e0\u6cd5\u5339\u914d\u65b9\u6848\uff0c\u662f\u5426\u7ee7\u7eed\uff1f",
                                HrcsFormpluginRes.DynaDatasourceListPlugin_9.resId(), "hrmp-hrcs-formplugin"),
                            null, MessageBoxOptions.OKCancel, null, confirmListener, null, primaryKeyValue + "");
                        // The platform disable is cancelled; the disable happens only if the user
                        // confirms in confirmCallBack.
                        args.setCancel(true);
                    }
                }
                break;
            case "delete":
                // 删除
                Set<Long> pkKeys =
                    listSelectedData.stream().map(it -> (Long)it.getPrimaryKeyValue()).collect(Collectors.toSet());
                // May cancel the delete and show a confirm dialog. When nothing is referenced it
                // leaves args alone and the platform delete proceeds.
                checkRel(pkKeys, args);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the entity type names of the given data sources whose entity type has a scene
     * referenced by a scheme through an assign or cancel scene entry. For example, if a data
     * source has entity type 10 and scenes 100 (type 10) and 101 (type 20) exist, and a scheme
     * references scene 100, then usedPropKeys is {10} and that data source's name is returned.
     */
    private List<String> checkRel(DynamicObjectCollection dynaDataSourceDyns) {
        // 查询在动态条件下使用的数据源
        List<String> usedDataSourceNames = new ArrayList<>(dynaDataSourceDyns.size());

        // Every given row is checked against scenes, enabled or not (disable passes enabled rows).
        Set<Object> entityTypeIds = dynaDataSourceDyns.stream()
            .map(item -> item.get("entitytype.id")).collect(Collectors.toSet());

        // An empty input yields an empty list without querying scenes.
        if (CollectionUtils.isEmpty(entityTypeIds)) {
            return usedDataSourceNames;
        }
        // 查询正在使用的场景属性
        HRBaseServiceHelper dynaSceneServiceHelper = new HRBaseServiceHelper("hrcs_dynascene");
        // Finds every scene whose entity type matches one of the data sources.
        DynamicObjectCollection dynaSceneDyns = dynaSceneServiceHelper.queryOriginalCollection("id, entitytype.id, name",
            new QFilter[] {new QFilter("entitytype.id", "in", entityTypeIds)});
        if (CollectionUtils.isNotEmpty(dynaSceneDyns)) {
            // Maps scene id to entity type id so that referenced scenes can be traced back to
            // entity types below.
            Map<Object, Object> dynaSceneUsedPropMap =
                dynaSceneDyns.stream().collect(Collectors.toMap(item -> item.get("id"), item -> item.get("entitytype.id")));
            Set<Object> dynaSceneUsedPropIds = dynaSceneDyns.stream().map(item -> item.get("id")).collect(Collectors.toSet());
            // 查询在使用中的场景属性
            HRBaseServiceHelper dynaSchemeHelper = new HRBaseServiceHelper("hrcs_dynascheme");
            // Schemes are matched if either the assign or the cancel entry points to one of these
            // scenes; the query returns one row per entry combination.
            DynamicObjectCollection dynaSchemeUsedPropDyns = dynaSchemeHelper.queryOriginalCollection(
                "assignsceneentry.assignscene.id, cancelsceneentry.cancelscene.id, name",
                new QFilter[] {new QFilter("assignsceneentry.assignscene.id", "in", dynaSceneUsedPropIds)
                    .or(new QFilter("cancelsceneentry.cancelscene.id", "in", dynaSceneUsedPropIds))});
            // Both entry columns are gathered and merged, so a scene referenced from either side
            // counts as used.
            Set<Object> dynaSchemeUsedPropIds =
                dynaSchemeUsedPropDyns.stream().map(item -> item.get("assignsceneentry.assignscene.id")).collect(Collectors.toSet());
            Set<Object> dynaSchemeUsedPropIds2 =
                dynaSchemeUsedPropDyns.stream().map(item -> item.get("cancelsceneentry.cancelscene.id")).collect(Collectors.toSet());
            dynaSchemeUsedPropIds.addAll(dynaSchemeUsedPropIds2);

            if (CollectionUtils.isNotEmpty(dynaSchemeUsedPropIds)) {
                // 说明有场景在使用数据源
                Set<Object> usedPropKeys = dynaSceneUsedPropMap.entrySet().stream()
                    .filter(it -> dynaSchemeUsedPropIds.contains(it.getKey())).map(Map.Entry::getValue).collect(Collectors.toSet());

                for (DynamicObject dynaDataSourceDyn : dynaDataSourceDyns) {
                    Object entitytypeId = dynaDataSourceDyn.get("entitytype.id");
                    if (usedPropKeys.contains(entitytypeId)) {
                        // Adds the data source's entity type name, not the data source id; these
                        // names are shown in the confirm messages.
                        usedDataSourceNames.add(dynaDataSourceDyn.getString("entitytype.name"));
                    }
                }
            }
        }
        return usedDataSourceNames;
    }

    /**
     * Runs the delete reference check for the given keys. When any data source is referenced, it
     * also builds per-row reasons (system preset, enabled), removes those rows from pkKeys and
     * defers the delete to a confirm dialog. The preset and enabled checks run only in that
     * branch.
     */
    public void checkRel(Set<Long> pkKeys, BeforeDoOperationEventArgs args) {
        // 查询在动态条件下使用的数据源
        HRBaseServiceHelper dynaDataSourceServiceHelper = new HRBaseServiceHelper("hrcs_dynadatasource");
        // Reloads the selected rows with the fields checkRel and the messages need: the enable
        // flag, the preset flag and the entity type name.
        DynamicObjectCollection dynaDataSourceDyns = dynaDataSourceServiceHelper.queryOriginalCollection(
            "id, entitytype.id, entitytype.name, issyspreset, enable", new QFilter[] {new QFilter("id", "in", pkKeys)});
        List<String> usedDataSourceNames = checkRel(dynaDataSourceDyns);

        if (CollectionUtils.isNotEmpty(usedDataSourceNames)) {
            // 说明有场景在使用数据源
            Set<Long> errPkIds = new HashSet<>(dynaDataSourceDyns.size());
            Set<String> errMsgs = new HashSet<>(dynaDataSourceDyns.size());
            String enable;
            for (DynamicObject dynaDataSourceDyn : dynaDataSourceDyns) {

                // Collects this row's blocking reasons; an empty builder means the row may be
                // deleted.
                StringBuilder sb = new StringBuilder(16);

                boolean isSysPreset = dynaDataSourceDyn.getBoolean("issyspreset");
                if (isSysPreset) {
                    sb.append(ResManager.loadKDString("\u4e0d\u53ef\u5220\u9664\u7cfb\u7edf\u9884\u7f6e\u6570\u636e",
                        HrcsFormpluginRes.DynaDatasourceListPlugin_3.resId(), "hrmp-hrcs-formplugin"));
                }

                enable = dynaDataSourceDyn.getString("enable");
                if ("1".equals(enable)) {
                    // Puts a separator between the preset and enabled reasons when a row has both.
                    if (sb.length() > 0) {
                        sb.append("\uff1b");
                    }
                    sb.append(ResManager.loadKDString("\u4e0d\u53ef\u5220\u9664\u5df2\u542f\u7528\u6570\u636e",
                        HrcsFormpluginRes.DynaDatasourceListPlugin_4.resId(), "hrmp-hrcs-formplugin"));
                }

                if (sb.length() > 0) {
                    // Prefixes the reasons with the entity type name, so each error line names its
                    // data source.
                    sb.insert(0, dynaDataSourceDyn.get("entitytype.name") + "\uff1a");
                    errMsgs.add(sb.toString());

                    // Records the id so the row is removed from the keys that the dialog carries.
                    errPkIds.add(dynaDataSourceDyn.getLong("id"));
                }
            }

            // Changes the caller's set in place; only rows with no blocking reason stay for
            // deletion.
            pkKeys.removeAll(errPkIds);

            ConfirmCallBackListener confirmListener = new ConfirmCallBackListener("callBackId_delete_existrel", this);
            // The custom value is the JSON of the remaining keys, a "|", then the error lines
            // joined by the line separator; confirmCallBack splits it on "|".
            getView().showConfirm(
                String.format(Locale.ROOT,
                    ResManager.loadKDString("%s\u5df2\u88ab\u52a8\u6001\u6388\u6743\u65b9\u6848\u5f15\u7528\uff0c\u662f\u5426\u7ee7\u7eed\u5220\u9664\uff1f",
                        HrcsFormpluginRes.DynaDatasourceListPlugin_5.resId(), "hrmp-hrcs-formplugin"),
                    StringUtils.join(usedDataSourceNames, ",")),
                null, MessageBoxOptions.OKCancel, null, confirmListener, null,
                SerializationUtils.toJsonString(pkKeys) + "|" + StringUtils.join(errMsgs, System.lineSeparator()));
            // Cancels the platform delete; deletion happens in confirmCallBack only after the user
            // confirms.
            args.setCancel(true);
        }
    }

    /** 确认框已确认关闭 */
    protected boolean closeConfirmStatus = false;

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // The list view is needed to refresh, and for delete to clear the selection, after the
        // change.
        IListView listView = (IListView)getView();
        // 删除
        if (HRStringUtils.equals("callBackId_delete_existrel", event.getCallBackId())
            && MessageBoxResult.Yes.equals(event.getResult())) {
            closeConfirmStatus = true;
            String customValue = event.getCustomVaule();
            // With no error lines the value ends with "|", and split drops the trailing empty
            // string, giving one part; with errors it gives two parts.
            String[] split = customValue.split("\\|");
            // Reads the keys that passed the delete checks; an empty set skips the delete and the
            // log entry.
            Set<Long> passPkIds = SerializationUtils.fromJsonString(split[0], Set.class);
            if (CollectionUtils.isNotEmpty(passPkIds)) {
                HRBaseServiceHelper service = new HRBaseServiceHelper("hrcs_dynadatasource");
                // Deletes the remaining data sources by id, then writes an operation log that
                // lists the ids.
                service.delete(passPkIds.toArray());
                // 记录操作日志
                OperateLogService.commonWriteLog(ComPrompts.DeleteOpNameRes(),
                    String.format(ResManager.loadKDString("\u7f16\u53f7%s\uff0c\u5220\u9664\u6210\u529f",
                        HrcsFormpluginRes.DynaDatasourceListPlugin_7.resId(), "hrmp-hrcs-formplugin"), passPkIds),
                    getView().getEntityId(), "15NPDX/GJFOO");
            }

            // 显示操作结果
            if (split.length == 2) {
                // 有错误返回才会走这
                String errMsgs = split[1];
                if (StringUtils.isNotBlank(errMsgs)) {
                    // Each error line counts as one failed row.
                    String[] errArrays = errMsgs.split(System.lineSeparator());
                    // Counts come from the two parts. For example, with three selected rows of
                    // which one is enabled, sucNum is 2, failNum is 1 and totalNum is 3 in the
                    // result title.
                    int sucNum = passPkIds.size();
                    int failNum = errArrays.length;
                    int totalNum = sucNum + failNum;

                    String title = ComPrompts.DeleteTitle(totalNum, sucNum, failNum);
                    // Shows the result title with the error lines as the message body.
                    getView().showConfirm(title, errMsgs, MessageBoxOptions.None, ConfirmTypes.Default, null);
                }
            } else {
                // 显示操作结果
                getView().showSuccessNotification(ComPrompts.DeleteTitle());
            }
            // Reloads the list so deleted rows disappear, then clears the selection, which still
            // holds their keys.
            listView.refresh();
            listView.clearSelection();
        } else if (HRStringUtils.equals("callBackId_disable_existrel", event.getCallBackId())
            && MessageBoxResult.Yes.equals(event.getResult())) {
            closeConfirmStatus = true;
            String customValue = event.getCustomVaule();
            HRBaseServiceHelper service = new HRBaseServiceHelper("hrcs_dynadatasource");
            // The custom value is the single row key that beforeDoOperation set for disable; the
            // row is loaded, set to "0" and saved directly.
            DynamicObject dyn = service.loadSingle(Long.parseLong(customValue));
            dyn.set("enable", "0");
            service.updateOne(dyn);
            // 记录操作日志
            OperateLogService.commonWriteLog(ComPrompts.DisableOpNameRes(),
                String.format(Locale.ROOT,
                    ResManager.loadKDString("\u52a8\u6001\u6743\u9650\u6570\u636e\u6e90[%s]\u7981\u7528\u6210\u529f",
                        HrcsFormpluginRes.DynaDatasourceListPlugin_10.resId(), "hrmp-hrcs-formplugin"),
                    dyn.getString("entitytype.name")),
                getView().getEntityId(), "15NPDX/GJFOO");
            // 显示操作结果
            getView().showSuccessNotification(ComPrompts.DisableTitle());
            // Refreshes the list so the new enable state is shown.
            listView.refresh();
        }
    }

    /**
     * Returns true and shows a tip when more than one row is selected; isEnable only chooses the
     * tip text. One row or none returns false.
     */
    private boolean isSelectMult(ListSelectedRowCollection listSelectedData, boolean isEnable) {
        // 启用禁用只能选中一条
        if (listSelectedData.size() > 1) {
            if (isEnable) {
                getView().showTipNotification(
                    ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u6761\u8bb0\u5f55\u8fdb\u884c\u542f\u7528\u3002",
                        HrcsFormpluginRes.DynaDatasourceListPlugin_0.resId(), "hrmp-hrcs-formplugin"));
            } else {
                getView().showTipNotification(
                    ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u6761\u8bb0\u5f55\u8fdb\u884c\u7981\u7528\u3002",
                        HrcsFormpluginRes.DynaDatasourceListPlugin_1.resId(), "hrmp-hrcs-formplugin"));
            }
            return true;
        }
        return false;
    }

    /**
     * Orders the list by enable state descending, then by entity type number; the base class
     * setFilter is not called.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // 按启用状态、实体类型编码排序
        e.setOrderBy("enable desc, entitytype.number");
    }
}
