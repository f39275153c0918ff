// Stand-in for the host platform: loads whole rows from the store (kd.bos.host.Store); the
// selected fields are not narrowed.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Queries;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Store.query(entity, filters);
        Queries.sort(rows, orderBy);
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = Store.load(type.getName(), pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /** The rows with the ids, by id, in the order of the ids. */
    public static java.util.Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        java.util.Map<Object, DynamicObject> rows = new java.util.LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject row = Store.load(entity, pk);
            if (row != null) {
                rows.put(pk, row);
            }
        }
        return rows;
    }

    /** The rows that pass the filters, by id, with the selected fields. */
    public static java.util.Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        java.util.Map<Object, DynamicObject> rows = new java.util.LinkedHashMap<>();
        for (DynamicObject row : load(entity, selectFields, filters)) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = Store.query(entity, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
