// Stand-in for the host platform: the ORM's counts and paged flat queries over the store
// (kd.bos.host.Queries); each selected field is a column of the rows.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.host.Db;
import kd.bos.host.Queries;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    /** A new id from the store's sequence. */
    public long genLongId(String entityName) {
        return Store.nextId();
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return Store.query(entityName, filters).size();
    }

    /** The rows from index start, at most limit of them, in the given order. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int start, int limit) {
        List<DynamicObject> rows = Queries.query(entityName, selectFields, filters, orderBys, -1);
        List<Row> page = new ArrayList<>();
        for (DynamicObject row : rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size()))) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                values.put(property.getName(), row.get(property));
            }
            page.add(Db.row(values));
        }
        return Db.dataSet(page);
    }

    /** New ids for rows of the entity, from the store's sequence. */
    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = kd.bos.host.Store.nextId();
        }
        return ids;
    }
}
