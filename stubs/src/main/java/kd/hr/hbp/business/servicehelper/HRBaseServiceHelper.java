// Stand-in for the host's HR base layer: load, query, save, delete and exists for one entity,
// over the store (kd.bos.host.Store). Loads give whole rows; "original" queries give flat rows
// of the selected fields (kd.bos.host.Queries).
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Queries;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Store.query(entityName, filters);
        Queries.sort(rows, orderBy);
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = query(selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(Object pk) {
        return Store.load(entityName, pk);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return Queries.query(entityName, selectFields, filters, null, -1);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return Queries.query(entityName, selectFields, filters, orderBy, -1);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Queries.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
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

    public Object[] save(DynamicObject[] rows) {
        return Store.save(rows);
    }

    public Object saveOne(DynamicObject row) {
        Store.save(row);
        return row.getPkValue();
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        DynamicObjectType itemType = ((EntryProp) EntityMetadataCache.getDataEntityType(entityName).getProperty(entryName)).getItemType();
        return new DynamicObject(itemType);
    }

    public boolean isExists(QFilter filter) {
        return !Store.query(entityName, filter).isEmpty();
    }

    public boolean isExists(QFilter[] filters) {
        return !Store.query(entityName, filters).isEmpty();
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
}
