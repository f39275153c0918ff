// Stand-in for the host's HR base layer: SQL on the embedded database (kd.bos.host.Db).
package kd.hr.hbp.common.util;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.host.Db;

/**
 * Route and algoKey are ignored here; all SQL runs on one embedded database, not the route's.
 */
public class HRDBUtil {

    private HRDBUtil() {
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Db.query(sql, params, handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return Db.queryDataSet(sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return Db.queryDataSet(sql, params);
    }

    public static int execute(DBRoute route, String sql, Object... params) {
        return Db.update(sql, params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return params.stream().mapToInt(p -> Db.update(sql, p)).toArray();
    }
}
