// Stand-in for the host's HR base layer: data access objects per entity, over the store, as
// HRBaseServiceHelper with a one-filter query and a collection query.
package kd.hr.hbp.business.dao.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRBaseDaoFactory {

    private HRBaseDaoFactory() {
    }

    public static Dao getInstance(String entityNumber) {
        return new Dao(entityNumber);
    }

    public static class Dao extends HRBaseServiceHelper {

        public Dao(String entityNumber) {
            super(entityNumber);
        }

        public DynamicObject[] query(String selectFields, QFilter filter) {
            return query(selectFields, new QFilter[] {filter});
        }

        public DynamicObjectCollection queryColl(String selectFields, QFilter[] filters, String orderBy) {
            return queryOriginalCollection(selectFields, filters, orderBy);
        }
    }
}
