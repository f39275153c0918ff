// Stand-in for the host platform: SQL on the embedded database (kd.bos.host.Db).
package kd.bos.db;

import kd.bos.algo.DataSet;
import kd.bos.host.Db;

public class DB {

    private DB() {
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return Db.query(sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Db.query(sql, params, handler);
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Db.update(sql, params);
        return true;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return Db.queryDataSet(sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return Db.queryDataSet(sql, params);
    }

    /** Runs a query on its own connection; the stand-in has one database, so it just runs it. */
    public static <T> T queryAlone(java.util.function.Supplier<T> query) {
        return query.get();
    }
}
