/*
 * Static look-ups over entities whose names are known only at run time. Each call builds a fresh
 * HRBaseServiceHelper for the named entity and runs one query. hasAppData chains two of them: it
 * first reads the relation entity name stored on the registration row, then checks that relation
 * entity for rows pointing back at the given entity.
 */
package kd.hr.hrcs.bussiness.domain.repository.hismodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 历史模型事务组配置的查询：实体名可以是运行时才知道的实体（事务组的业务事务关系实体、历史模型实体）。
 */
public class EventEntityRepository {

    /**
     * Private, so the class is reached only through its static methods.
     */
    private EventEntityRepository() {
    }

    /** 原始数据（基础资料字段取其 id）。 */
    public static DynamicObject[] getOriginalDynamicObjects(String entity, QFilter filter, String fields) {
        return new HRBaseServiceHelper(entity).queryOriginalArray(fields, new QFilter[] {filter});
    }

    public static DynamicObject getOriginalDynamicObject(String entity, QFilter filter, String fields) {
        return new HRBaseServiceHelper(entity).queryOriginalOne(fields, filter);
    }

    /** 数据包（可按 "x.name" 取引用对象的字段）。 */
    public static DynamicObject[] getDynamicObjects(String entity, QFilter filter, String fields) {
        return new HRBaseServiceHelper(entity).query(fields, new QFilter[] {filter});
    }

    public static DynamicObject getDynamicObjectById(String id, String entity) {
        return new HRBaseServiceHelper(entity).loadSingle(id);
    }

    public static boolean isExists(String entity, QFilter filter) {
        return new HRBaseServiceHelper(entity).isExists(filter);
    }

    /**
     * 实体在事务组的业务事务关系实体（hrcs_evententityreg.busevententity）中是否已有数据：
     * 关系实体里 sourceentity 为该实体的行。
     */
    public static boolean hasAppData(DynamicObject entity, Long eventEntityId) {
        DynamicObject group = getOriginalDynamicObject("hrcs_evententityreg", new QFilter("id", "=", eventEntityId),
            "busevententity");
        // Without a registration row, or without a relation entity name on it, there is no entity
        // to search, so the answer is false instead of a query against a null entity.
        if (group == null || group.getString("busevententity") == null) {
            return false;
        }
        // Matches on the entity row's id read as a string, so a row with id 123 is looked up as
        // sourceentity = "123".
        return isExists(group.getString("busevententity"), new QFilter("sourceentity", "=", entity.getString("id")));
    }
}
