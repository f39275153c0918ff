/*
 * After the upgrade SQL runs, fills in policy filter rows that have no field key yet. It sets
 * their fhasfilter flag from the owning label policy, and sets their field key to "entity.path",
 * built from the referenced label object field. One query collects the policy and factor ids of
 * those rows. Two further queries load the policy flags and the field definitions into maps, and
 * each map entry becomes one update statement. Everything runs in one transaction that is rolled
 * back if any step throws.
 */
package kd.hr.hrcs.bussiness.upgrade;

import com.google.common.collect.Maps;

import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.hr.hbp.common.util.HRDBUtil;

/**
 * @Description 标签策略过滤数据升级
 * @Title: LabelStrategyFilterUpgradeService
 */
public class LabelStrategyFilterUpgradeService implements IUpgradeService {

    /**
     * On any exception the message is stored, the transaction is marked for rollback and the error
     * is rethrown as a KDException.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        TXHandle txHandle = TX.required();
        try {
            result.setLog("LabelStrategyFilterUpgradeService--start!");

            // A field key that is null or a single space marks a row as not yet upgraded.
            String sql = "select fid,flblpolicyid,fvalue,fhasfilter,flblfactorid from t_hrcs_lblpolicyfilter where ffieldkey is null or ffieldkey = ' '";
            DataSet dataSet = HRDBUtil.queryDataSet("LabelStrategyFilterUpgradeService#afterExecuteSqlWithResult", new DBRoute("hmp"), sql);
            StringBuilder stringBuilder = new StringBuilder();
            StringBuilder factorBuilder = new StringBuilder();
            while(dataSet.hasNext()) {
                Row next = dataSet.next();
                long id = next.getLong("flblpolicyid");
                long factorId = next.getLong("flblfactorid");
                // Ids are appended with a trailing comma and not de-duplicated. Repeated ids only
                // repeat inside the IN lists below.
                stringBuilder.append(id).append(',');
                factorBuilder.append(factorId).append(',');
            }
            // With no unupgraded rows, both builders stay empty and no lookup or update runs.
            if (stringBuilder.length() > 0) {
                // The substring drops the trailing comma, so "5,7," becomes the IN list 5,7.
                String sql0 = "select fid,fhasfilter from t_hrcs_labelpolicy where fid in (" + stringBuilder.substring(0, stringBuilder.length() - 1) + ")";
                DataSet dataSet0 = HRDBUtil.queryDataSet("LabelStrategyFilterUpgradeService#afterExecuteSqlWithResult0", new DBRoute("hmp"), sql0);
                Map<Long, Boolean> filterMap = Maps.newHashMapWithExpectedSize(64);
                while(dataSet0.hasNext()) {
                    Row next = dataSet0.next();
                    long id = next.getLong("fid");
                    boolean hasFilter = next.getBoolean("fhasfilter");
                    filterMap.put(id, hasFilter);
                }

                String sql1 = "select fid,fentitynumber,ffieldalias,ffieldpath from t_hrcs_lblobjectfield where fid in (" + factorBuilder.substring(0, factorBuilder.length() - 1) + ")";
                DataSet dataSet1 = HRDBUtil.queryDataSet("LabelStrategyFilterUpgradeService#afterExecuteSqlWithResult1", new DBRoute("hmp"), sql1);
                Map<Long, String> fieldKeyMap = Maps.newHashMapWithExpectedSize(64);
                while(dataSet1.hasNext()) {
                    Row next = dataSet1.next();
                    long id = next.getLong("fid");
                    String entityNumber = next.getString("fentitynumber");
                    String fieldAlias = next.getString("ffieldalias");
                    String fieldPath = next.getString("ffieldpath");
                    // If the alias mentions the entity number, the entity becomes the alias text
                    // before its first dot. The path is then cut at its own first dot.
                    if (fieldAlias.contains(entityNumber)) {
                        entityNumber = fieldAlias.substring(0, fieldAlias.indexOf("."));
                        fieldPath = fieldPath.substring(fieldPath.indexOf(".") + 1);
                    }
                    // When the alias does not contain the entity number, the stored path is kept
                    // whole. For example, entity "emp" with path "dept.name" gives the key
                    // "emp.dept.name".
                    fieldKeyMap.put(id, entityNumber + "." + fieldPath);
                }

                // Each update matches on flblpolicyid alone, so every filter row of that policy
                // gets the flag, not only the rows selected above.
                for(Map.Entry<Long, Boolean> entry : filterMap.entrySet()) {
                    String updateSql = "update t_hrcs_lblpolicyfilter set fhasfilter = ? where flblpolicyid = ?";
                    // The boolean policy flag is stored as the character '1' or '0'.
                    char hasFilter = entry.getValue() ? '1' : '0';
                    HRDBUtil.execute(new DBRoute("hmp"), updateSql, hasFilter, entry.getKey());
                }

                // Likewise, each key is written to every filter row with that factor id.
                for(Map.Entry<Long, String> entry : fieldKeyMap.entrySet()) {
                    String updateSql = "update t_hrcs_lblpolicyfilter set ffieldkey = ? where flblfactorid = ?";
                    HRDBUtil.execute(new DBRoute("hmp"), updateSql, entry.getValue(), entry.getKey());
                }
            }
            result.setLog("LabelStrategyFilterUpgradeService--end!");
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
}
