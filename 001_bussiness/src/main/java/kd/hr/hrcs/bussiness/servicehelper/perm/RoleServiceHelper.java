package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;

/**
 * Role services of the role editor.
 */
public class RoleServiceHelper {

    /**
     * The business-unit control functions (hbss_hrbucafunc) of each app, as app id → function id →
     * function name, from the functions' spec entries; a null app gives every app.
     */
    public static Map<String, Map<String, String>> getAppBuCaFuncMap(String appId) {
        QFilter[] filters = appId == null ? new QFilter[0] : new QFilter[] {new QFilter("entryentity.bizapp", "=", appId)};
        DynamicObject[] funcs = new HRBaseServiceHelper("hbss_hrbucafunc").query("id,name,entryentity.bizapp", filters);
        Map<String, Map<String, String>> result = new LinkedHashMap<>(16);
        for (DynamicObject func : funcs) {
            for (DynamicObject entry : func.getDynamicObjectCollection("entryentity")) {
                String app = entry.getString("bizapp.id");
                if (HRStringUtils.isNotEmpty(app) && (appId == null || appId.equals(app))) {
                    result.computeIfAbsent(app, key -> new LinkedHashMap<>(4)).put(func.getString("id"), func.getString("name"));
                }
            }
        }
        return result;
    }

    /** The fields of a business object, as field key → field name, from its metadata. */
    public static Map<String, String> getEntityFieldMap(String entityNumber) {
        Map<String, String> result = new LinkedHashMap<>(16);
        for (Map.Entry<String, IDataEntityProperty> entry : EntityMetadataCache.getDataEntityType(entityNumber).getAllFields().entrySet()) {
            result.put(entry.getKey(), entry.getValue().getDisplayName() == null ? entry.getKey()
                    : entry.getValue().getDisplayName().getLocaleValue());
        }
        return result;
    }

    /**
     * Locks the data for the operation to the current user (a row of bos_datamutex, released with
     * MutexHelper.release(entity, opKey, id)). Another user's lock refuses it with the message.
     */
    public static boolean handleLock(String id, String entity, IFormView view, String opKey, String lockedMsg) {
        boolean locked = MutexHelper.require(entity, id, opKey);
        if (!locked) {
            view.showTipNotification(lockedMsg);
        }
        return locked;
    }

    /** The operation rules read permission files, their groups and roles from the permission caches: all are emptied. */
    public static void removeOperationRuleCache() {
        HRPermCacheMgr.clearAllCache();
    }
}
