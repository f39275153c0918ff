/*
 * Reads and writes release-info records of the hrcs_entityreleaseinfo entity through one shared
 * HRBaseServiceHelper, matched on the queryentityname field. The single-name lookup first asks the
 * meta database, through querySrcAndExtNum, whether the query entity has an extension design. It
 * then filters release info by both numbers and prefers the extension's row when more than one row
 * matches. Other methods query by a list of names or by bizapplytype, save a record, delete by
 * name, or build a new record with default query settings. The last three methods read ids from
 * cts_querydynsourcelist and bos_formmeta instead of the release-info entity.
 */
package kd.hr.hrcs.bussiness.service.multientity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.query.BosEsErrorCode;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 多实体改造-实体发布信息服务
 */
public class EntityReleaseInfoService {
    private static String releaseInfoEntityName = "hrcs_entityreleaseinfo";
    /**
     * Created once when the class loads and shared by every static method; it is bound to the
     * release-info entity named above.
     */
    private static HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(releaseInfoEntityName);

    /**
     * 根据实体名称，获取发布信息
     *
     * @param queryEntityName 查询实体名称
     * @return 发布信息
     */
    public static DynamicObject getEntityReleaseInfoByName(String queryEntityName) {
        // 同时匹配源数据集和扩展数据集，存在多条时优先取扩展数据集的发布信息
        Map<String, String> srcAndExtNumMap = querySrcAndExtNum(queryEntityName);
        // The map values are the source number and, only when one exists, the extension number, so
        // one query covers both; e.g. source "a" with extension "b" filters on queryentityname in
        // {a, b}.
        QFilter filterQueryEntityName = new QFilter("queryentityname", "in", srcAndExtNumMap.values());
        DynamicObject[] dyReleaseInfoList = serviceHelper.query("queryentityname,modifytime,datasourcetype,ksqlquerytype,ksqluseunion,bizapplytype", new QFilter[]{filterQueryEntityName});
        if (dyReleaseInfoList == null || dyReleaseInfoList.length == 0) {
            return null;
        }
        // With several rows, only the row whose name equals the extension number is chosen; when
        // no extension exists, get("extnum") is null, no row matches and the exception below is
        // raised.
        if (dyReleaseInfoList.length > 1) {
            DynamicObject dynamicObject = Arrays.stream(dyReleaseInfoList)
                    .filter(dyo -> dyo.get("queryentityname").equals(srcAndExtNumMap.get("extnum")))
                    .findFirst()
                    .orElse(null);
            if (dynamicObject == null) {
                throw new KDException(BosEsErrorCode.esException, new Object[]{"Query entity name: (" + queryEntityName + "),release infomation data has more than 1 row!"});
            }
            return dynamicObject;
        }
        // Exactly one row matched, whether it belongs to the source or to the extension.
        return dyReleaseInfoList[0];
    }

    /**
     * Key srcnum always holds the given number; key extnum is set only when a QueryListModel
     * design with that number has a child design (joined by fparentid) with a non-empty number.
     */
    private static Map<String, String> querySrcAndExtNum(String queryEntityNumber) {
        String entityMetaQuerySql = "select source.fnumber srcnum, ext.fnumber extnum\n" +
                "from t_meta_entitydesign source\n" +
                "         left join t_meta_entitydesign ext on source.fid = ext.fparentid\n" +
                "where source.fmodeltype = 'QueryListModel'\n" +
                "  and source.fnumber = ? ";
        // 源编码始终放入，查询时与扩展编码一起匹配
        Map<String, String> rstMap = new HashMap<>(2);
        rstMap.put("srcnum", queryEntityNumber);
        // Only the first joined row is read, so if several extensions exist, the first one the
        // database returns is used; the callback's null return is ignored because the result is
        // collected in rstMap.
        HRDBUtil.query(DBRoute.meta, entityMetaQuerySql, new Object[]{queryEntityNumber}, resultSet -> {
            if (resultSet.next()) {
                String extnum = resultSet.getString("extnum");
                if (HRStringUtils.isNotEmpty(extnum)) {
                    // extnum不为空，则使用扩展的查询方案。否则使用源查询方案
                    rstMap.put("extnum", extnum);
                }
            }
            return null;
        });

        return rstMap;
    }

    /**
     * 通过多个实体名来获取发布信息
     */
    public static DynamicObject[] getEntityReleaseInfoListByName(List<String> listQueryEntityName) {
        // Names are matched exactly here, with no extension lookup, so a source and its extension
        // are returned as separate rows if both were given.
        QFilter filterQueryEntityName = new QFilter("queryentityname", "in", listQueryEntityName);
        return serviceHelper.query("queryentityname,modifytime,datasourcetype,ksqlquerytype,ksqluseunion,bizapplytype", new QFilter[]{filterQueryEntityName});
    }

    /**
     * 保存或更新当个实体发布信息
     *
     * @param dobj 数据
     */
    public static Object saveOne(DynamicObject dobj) {
        return serviceHelper.saveOne(dobj);
    }

    /**
     * 根据实体名称删除实体发布信息
     *
     * @param number 实体名称
     */
    public static void deleteByEntityNumber(String number) {
        // Removes every release-info row with exactly this name.
        serviceHelper.deleteByFilter(new QFilter[]{new QFilter("queryentityname", "=", number)});
    }

    /**
     * Builds an unsaved record; nothing is stored until it is passed to saveOne.
     */
    public static DynamicObject generateEmptyDynamicObject() {
        DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
        // 设置默认的查询类型和联合查询标记
        dynamicObject.set("ksqlquerytype", "SQLQUERY");
        dynamicObject.set("ksqluseunion", Boolean.TRUE);
        return dynamicObject;
    }

    public static List<String> findQueryentitynameByBizapplytype(String bizapplytype) {
        // Only the name column is read; the list keeps query order and is not de-duplicated.
        DynamicObjectCollection objects = serviceHelper.queryOriginalCollection("queryentityname",
                new QFilter[]{new QFilter("bizapplytype", "=", bizapplytype)});
        return objects.stream().map(de -> de.getString("queryentityname")).collect(Collectors.toList());
    }

    /**
     * 获取数据集id信息
     *
     * @param numbers 数据集编码
     */
    public static List<String> findQueryentityIdByNumber(List<String> numbers) {
        // Numbers with no matching row are simply absent, so the result can be shorter than the
        // input.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("cts_querydynsourcelist");
        DynamicObjectCollection collection = helper.queryOriginalCollection("id", new QFilter[]{new QFilter("number", "in", numbers)});
        return collection.stream().map(de -> de.getString("id")).collect(Collectors.toList());
    }

    /**
     * 获取被扩展的数据集id
     */
    public static List<String> findExtentQueryentityId() {
        // A QueryListModel form counts as extended when its inheritpath is not the single-space
        // value.
        QFilter[] qFilters = {new QFilter("modeltype", "=", "QueryListModel"), new QFilter("inheritpath", "!=", " ")};
        DynamicObject[] collection = BusinessDataServiceHelper.load("bos_formmeta", "id", qFilters);
        return Arrays.asList(collection).stream().map(de -> de.getString("id")).collect(Collectors.toList());
    }

    /**
     * 判断是否是扩展的数据集
     */
    public static boolean isExtentQueryentity(String id) {
        QFilter[] qFilters = {new QFilter("id", "=", id)};
        DynamicObject[] collection = BusinessDataServiceHelper.load("bos_formmeta", "id,inheritpath", qFilters);
        // The id must exist in bos_formmeta, because the first loaded row is read without a length
        // check.
        if (StringUtils.isNotEmpty(collection[0].getString("inheritpath"))) {
            return true;
        }
        return false;
    }
}
