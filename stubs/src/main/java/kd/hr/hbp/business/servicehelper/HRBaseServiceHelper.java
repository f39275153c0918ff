// Stand-in for the host's HR base layer: load, query, save, delete and exists for one entity,
// over the store (kd.bos.host.Store). Loads give whole rows; "original" queries give flat rows
// of the selected fields, as the host's BusinessDataServiceHelper and QueryServiceHelper give them.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Db;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /** The rows that match, with all their fields. */
    public DynamicObject[] query(QFilter[] filters) {
        return query("", filters, null);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters, orderBy);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = query(selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /** The first matching row in the order given. */
    public DynamicObject queryOne(String selectFields, QFilter[] filters, String orderBy) {
        DynamicObject[] rows = query(selectFields, filters, orderBy);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return queryOne(selectFields, new QFilter[] {filter});
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return Store.load(entityName, pk);
    }

    public DynamicObject queryOne(Object pk) {
        return Store.load(entityName, pk);
    }

    /** The matching rows as a DataSet of the selected fields (algoKey only names the query). */
    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject object : queryOriginalCollection(selectFields, filters)) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String field : selectFields.split(",")) {
                String column = field.trim().replaceAll(".*\\s", "");
                values.put(column, object.get(column));
            }
            rows.add(Db.row(values));
        }
        return Db.dataSet(rows);
    }

    public DataSet queryDataSet(String algoKey, String selectFields) {
        return queryDataSet(algoKey, selectFields, new QFilter[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, selectFields, filters);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.query(entityName, selectFields, filters, orderBy);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(selectFields, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryOne(entityName, selectFields, filters);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter filter) {
        return queryOriginalOne(selectFields, new QFilter[] {filter});
    }

    /** The whole row with this id, or null. */
    public DynamicObject loadSingle(Object pk) {
        return loadDynamicObject(pk);
    }

    public DynamicObject loadDynamicObject(Object pk) {
        return Store.load(entityName, pk);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return queryOne("", new QFilter[] {filter});
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("", filters);
    }

    /** The rows with the ids, in the order of the ids. */
    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return Arrays.stream(pks).map(this::loadDynamicObject).filter(Objects::nonNull).toArray(DynamicObject[]::new);
    }

    public Object[] save(DynamicObject[] rows) {
        return Store.save(rows);
    }

    public Object[] save(DynamicObjectCollection rows) {
        return Store.save(rows.toArray(new DynamicObject[0]));
    }

    public void update(DynamicObject[] rows) {
        Store.save(rows);
    }

    public void updateDatas(DynamicObject[] rows) {
        Store.save(rows);
    }

    public void updateOne(DynamicObject row) {
        Store.save(row);
    }

    /** Saves the row; returns the saved row, as the host's save does. */
    public Object saveOne(DynamicObject row) {
        Store.save(row);
        return row;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** The (empty) rows of an entry of the row, to be filled. */
    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject row, String entryName) {
        return row.getDynamicObjectCollection(entryName);
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        DynamicObjectType itemType = ((EntryProp) EntityMetadataCache.getDataEntityType(entityName).getProperty(entryName)).getItemType();
        return new DynamicObject(itemType);
    }

    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[] {filter});
    }

    public boolean isExists(QFilter[] filters) {
        return QueryServiceHelper.exists(entityName, filters);
    }

    public boolean isExists(Object pk) {
        return Store.load(entityName, pk) != null;
    }

    public int deleteByFilter(QFilter[] filters) {
        return DeleteServiceHelper.delete(entityName, filters);
    }

    public void delete(Object pk) {
        Store.delete(entityName, List.of(pk));
    }

    public void delete(Object[] pks) {
        Store.delete(entityName, List.of(pks));
    }

    /** The number of stored rows of the entity that pass the filters. */
    public int count(String entityName, QFilter[] filters) {
        return kd.bos.host.Store.query(entityName, filters).size();
    }

    /** The row with this id as a query row (references as ids), or null. */
    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        return queryOriginalOne(selectFields, new QFilter[] {new QFilter("id", "=", pk)});
    }

    /** The first row matching the filters (no filter: the entity's first row), or null. */
    public DynamicObject queryOne(QFilter[] filters) {
        return queryOne("", filters);
    }

    /** The first row matching the filters, loaded whole, or null. */
    public DynamicObject loadDynamicObject(QFilter[] filters) {
        DynamicObject[] rows = loadDynamicObjectArray(filters);
        return rows.length == 0 ? null : rows[0];
    }

    /** An empty row of another entity. */
    public DynamicObject generateEmptyDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}
