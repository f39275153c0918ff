// Stand-in for the host platform: the network locks that keep two users from editing the same
// data with the same operation. A lock is a bos_datamutex row (entity, operation, data id, user),
// held until it is released.
package kd.bos.form.operate;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class MutexHelper {

    private static final HRBaseServiceHelper LOCKS = new HRBaseServiceHelper("bos_datamutex");

    private MutexHelper() {
    }

    private static QFilter[] key(String entityKey, String operationKey, Object dataId) {
        return new QFilter[] {new QFilter("entitykey", "=", entityKey), new QFilter("operationkey", "=", operationKey),
                new QFilter("dataobjid", "=", String.valueOf(dataId))};
    }

    /** Takes the lock for the current user; false when another user holds it. */
    public static synchronized boolean require(String entityKey, Object dataId, String operationKey) {
        long user = RequestContext.get().getCurrUserId();
        Long holder = getLockUser(entityKey, dataId, operationKey);
        if (holder != null) {
            return holder == user;
        }
        DynamicObject lock = LOCKS.generateEmptyDynamicObject();
        lock.set("entitykey", entityKey);
        lock.set("operationkey", operationKey);
        lock.set("dataobjid", String.valueOf(dataId));
        lock.set("user", user);
        lock.set("createtime", new Date());
        LOCKS.saveOne(lock);
        return true;
    }

    /** The user who holds the lock, or null. */
    public static Long getLockUser(String entityKey, Object dataId, String operationKey) {
        DynamicObject lock = LOCKS.queryOriginalOne("user.id", key(entityKey, operationKey, dataId));
        return lock == null ? null : lock.getLong("user.id");
    }

    public static synchronized boolean release(String entityKey, String operationKey, Object dataId) {
        return LOCKS.deleteByFilter(key(entityKey, operationKey, dataId)) > 0;
    }
}
