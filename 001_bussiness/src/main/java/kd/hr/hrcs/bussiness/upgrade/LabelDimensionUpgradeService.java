/*
 * Copies field and entity details from the label object field table onto label condition entries
 * and non-default display entries, and writes Chinese entity names into their zh_CN locale rows,
 * before the upgrade SQL runs. beforeExecuteSqlWithResult reads each entry set through
 * getParamsList, which turns every joined row into a seven-slot parameter array. It then writes
 * those arrays to the main table and a three-slot slice of them to the _l table through
 * executeBatch. The fixed result and time display columns are set last. All writes share one
 * transaction that is rolled back if any step throws.
 */
package kd.hr.hrcs.bussiness.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.hr.hbp.common.util.HRDBUtil;

/**
 * @Description 标签主维度数据升级
 * @Title: LabelDimensionUpgradeService
 */
public class LabelDimensionUpgradeService implements IUpgradeService {

    /**
     * Largest number of parameter rows sent in one batch call; it also sizes the initial parameter
     * list.
     */
    private static final int INSERT_LIMIT = 10000;

    /**
     * Runs condition entries, then display entries, then the fixed display columns, logging each
     * stage on the result. Any exception records its message, marks the transaction for rollback
     * and is rethrown as a KDException, so the return is reached only on success.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        TXHandle txHandle = TX.required();
        try {
            result.setLog("LabelDimensionUpgradeService--start!");
            DBRoute hmp = new DBRoute("hmp");
            String sql = " select loc.fentryid,lof.fentitynumber,lof.ffieldname,lof.ffieldalias,lof.ffieldpath " +
                    "from t_hrcs_lblobjcondentry loc left join t_hrcs_lblobjectfield lof on loc.fcondcolumnid = lof.fid " +
                    "where lof.fentitynumber is not null";
            // Each array holds, in order, field id, field number, entity number, entity number
            // alias, field name, entity name alias and entry id, matching the placeholders of the
            // update below.
            List<Object[]> paramsList = this.getParamsList(sql);
            if (!CollectionUtils.isEmpty(paramsList)) {
                result.setLog("update_hrcs_lblobjcondentry_start!");
                String upSql = "update t_hrcs_lblobjcondentry set ffieldid=?,ffieldnumber=?,fentitynumber=?," +
                        "fentitynumberalias=?,ffieldname=?,fentitynamealias=? where fentryid=?";
                this.executeBatch(hmp, upSql, paramsList);
                // The locale update needs only field name, entity name alias and entry id, so
                // slots 4 to 6 are copied into a new array per row.
                List<Object[]> paramsLList = paramsList.stream().map(objects -> {
                    Object[] objs = new Object[3];
                    objs[0] = objects[4];
                    objs[1] = objects[5];
                    objs[2] = objects[6];
                    return objs;
                }).collect(Collectors.toList());
                String upLSql = "update t_hrcs_lblobjcondentry_l set ffieldname=?,fentitynamealias=? where fentryid=? and flocaleid='zh_CN'";
                this.executeBatch(hmp, upLSql, paramsLList);
                result.setLog("update_hrcs_lblobjcondentry_end!");
            }

            // Unlike the condition query, this one keeps only display entries whose fisdefault is
            // '0' and does not filter on a null entity number.
            String sql2 = " select loc.fentryid,lof.fentitynumber,lof.ffieldname,lof.ffieldalias,lof.ffieldpath " +
                    "from t_hrcs_lblobjdispentry loc left join t_hrcs_lblobjectfield lof on loc.fdispcolumnid = lof.fid " +
                    "where loc.fisdefault = '0'";
            List<Object[]> paramsList2 = this.getParamsList(sql2);
            if (!CollectionUtils.isEmpty(paramsList2)) {
                result.setLog("update_hrcs_lblobjdispentry_start!");
                String upSql = "update t_hrcs_lblobjdispentry set ffieldid=?,ffieldnumber=?,fentitynumber=?," +
                        "fentitynumberalias=?,ffieldname=?,fentitynamealias=? where fentryid=?";
                this.executeBatch(hmp, upSql, paramsList2);
                List<Object[]> paramsLList2 = paramsList2.stream().map(objects -> {
                    Object[] objs = new Object[3];
                    objs[0] = objects[4];
                    objs[1] = objects[5];
                    objs[2] = objects[6];
                    return objs;
                }).collect(Collectors.toList());
                String upLSql = "update t_hrcs_lblobjdispentry_l set ffieldname=?,fentitynamealias=? where fentryid=? and flocaleid='zh_CN'";
                this.executeBatch(hmp, upLSql, paramsLList2);
                result.setLog("update_hrcs_lblobjdispentry_end!");
            }

            //固定显示列：标签结果、标签时间
            result.setLog("update_hrcs_lblobjdispentry_start!");
            // Display columns 1 and 2 get the fixed field numbers LabelResult and LabelTime, with
            // their name taken from fdispcolumnshow.
            String sql3 = "update t_hrcs_lblobjdispentry set ffieldnumber='LabelResult',ffieldname=fdispcolumnshow where fdispcolumnid=1";
            DB.execute(hmp, sql3);
            String sql4 = "update t_hrcs_lblobjdispentry set ffieldnumber='LabelTime',ffieldname=fdispcolumnshow where fdispcolumnid=2";
            DB.execute(hmp, sql4);
            // Locale rows whose field name is a single space fall back to the fdispcolumnshow
            // value.
            String sqlL4 = "update t_hrcs_lblobjdispentry_l set ffieldname=fdispcolumnshow where ffieldname = ' '";
            DB.execute(hmp, sqlL4);
            result.setLog("update_hrcs_lblobjdispentry_end!");
            result.setLog("LabelDimensionUpgradeService--end!");

            result.setSuccess(true);
            result.setEl("warning");
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            txHandle.markRollback();
            throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format(Locale.ROOT, "Error:%s", e.getMessage())});
        } finally {
            txHandle.close();
        }
        return result;
    }

    /**
     * Builds the parameter arrays in two passes: first from the query rows, then, after one
     * metadata lookup for all distinct entity numbers, fills slot 5 with the entity's zh_CN name.
     */
    private List<Object[]> getParamsList(String sql) {
        List<Object[]> paramsList = new ArrayList<Object[]>(INSERT_LIMIT);
        try (DataSet ds = DB.queryAlone(() -> DB.queryDataSet("updateLabelDimension", new DBRoute("hmp"), sql))) {
            Set<String> entityNumbers = new HashSet<>(1000);
            while (ds.hasNext()) {
                Row row = ds.next();
                Long id = row.getLong(0);
                String entityNumber = row.getString(1);
                String fieldName = row.getString(2);
                String fieldAlias = row.getString(3);
                String fieldPath = row.getString(4);
                entityNumbers.add(entityNumber);

                Object[] params = new Object[7];
                // A path such as "e.code" under entity "e" yields field number "code", and the
                // alias text before its first dot becomes the entity number alias. Any other path
                // is used whole, with the entity number as the alias.
                if (fieldPath.startsWith(entityNumber + ".")) {
                    params[1] = fieldPath.substring(fieldPath.indexOf(".") + 1);
                    params[3] = fieldAlias.substring(0,fieldAlias.indexOf("."));
                } else {
                    params[1] = fieldPath;
                    params[3] = entityNumber;
                }
                // The field id is the hash code of the field alias string, so equal aliases always
                // get the same id.
                params[0] = fieldAlias.hashCode();
                params[2] = entityNumber;
                params[4] = fieldName;
                params[6] = id;
                paramsList.add(params);
            }
            Map<String, String> entityMap = new HashMap<>(16);
            if (!CollectionUtils.isEmpty(entityNumbers)) {
                // The distinct entity numbers are quoted and joined into a literal IN list, e.g.
                // {a, b} gives 'a','b'.
                String inStr = "'" + String.join("','", entityNumbers) + "'";
                String entityNameSql = " select ed.fnumber,edl.fname from t_meta_entitydesign_l edl left join t_meta_entitydesign ed on ed.fid = edl.fid where ed.fnumber in (" + inStr + ") and flocaleid='zh_CN'";
                try (DataSet ds2 = DB.queryAlone(() -> DB.queryDataSet("updateLabelDimension", DBRoute.meta, entityNameSql))) {
                    while (ds2.hasNext()) {
                        Row row = ds2.next();
                        entityMap.put(row.getString(0), row.getString(1));
                    }
                }
            }

            // Runs after the name map is filled, because slot 5 depends on names from every row's
            // entity.
            for (Object[] params : paramsList) {
                String entityNumberAlias = (String) params[3];
                // An alias like "xδy" is split at its first δ: the name found for "x" is followed
                // by the text "y". Entities with no zh_CN name contribute an empty string.
                if (entityNumberAlias.contains("δ")) {
                    String[] str = entityNumberAlias.split("δ", 2);
                    params[5] = entityMap.getOrDefault(str[0], "") + str[1];
                } else {
                    params[5] = entityMap.getOrDefault(entityNumberAlias, "");
                }
            }
        }
        return paramsList;
    }

    /**
     * Sends the rows in chunks of INSERT_LIMIT, with the remainder in a final call. For example,
     * 25000 rows go as 0–9999, 10000–19999, then 20000–24999, and exactly 20000 rows go as 0–9999
     * then 10000–19999.
     */
    protected void executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramList) {
        int paramSize = paramList.size();
        int fromIndex = 0;
        while (fromIndex + INSERT_LIMIT < paramSize) {
            List<Object[]> tempParamList = paramList.subList(fromIndex, fromIndex + INSERT_LIMIT);
            HRDBUtil.executeBatch(dbRoute, sql, tempParamList);
            fromIndex += INSERT_LIMIT;
        }
        // This tail call is always made, even when the list is empty or the loop already covered
        // everything but the last full chunk.
        List<Object[]> tempParamList = paramList.subList(fromIndex, paramSize);
        HRDBUtil.executeBatch(dbRoute, sql, tempParamList);
    }

}
