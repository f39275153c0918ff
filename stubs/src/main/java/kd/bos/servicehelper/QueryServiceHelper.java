// Stand-in for the host platform: flat queries over the store (kd.bos.host.Queries).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Queries;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return Queries.query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Queries.query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Queries.query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.query(entity, filters).isEmpty();
    }

    /** The matching rows as a DataSet of the selected fields (algoKey only names the query). */
    public static kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy) {
        // orderBy is not passed on, so the DataSet is not sorted by it, unlike the platform's
        // queryDataSet, which orders the rows by it.
        return new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper(entity).queryDataSet(algoKey, selectFields, filters);
    }
}
