package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FieldTip;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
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
        // The app filter narrows the functions, but a function found can list other apps too;
        // those entries are dropped below.
        QFilter[] filters = appId == null ? new QFilter[0] : new QFilter[] {new QFilter("entryentity.bizapp", "=", appId)};
        DynamicObject[] funcs = new HRBaseServiceHelper("hbss_hrbucafunc").query("id,name,entryentity.bizapp", filters);
        Map<String, Map<String, String>> result = new LinkedHashMap<>(16);
        for (DynamicObject func : funcs) {
            for (DynamicObject entry : func.getDynamicObjectCollection("entryentity")) {
                String app = entry.getString("bizapp.id");
                // Entries without an app are skipped. When an app is given, only its entries
                // count.
                if (HRStringUtils.isNotEmpty(app) && (appId == null || appId.equals(app))) {
                    // A function that lists the same app twice stays a single entry.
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
            // A field without a display name shows its key.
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
        // On failure only the tip is shown; the caller decides what else to stop.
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

    /** The page-cache key of the lock a form took on its role: "entity|operation|role id". */
    public static final String ROLE_LOCK = "roleLock";

    /** The role of a role form: its custom param roleId, else the id of its data. */
    public static String getRoleId(IFormView view) {
        String roleId = (String) view.getFormShowParameter().getCustomParam("roleId");
        if (HRStringUtils.isNotEmpty(roleId)) {
            return roleId;
        }
        Object pk = view.getModel().getDataEntity().getPkValue();
        // Null when the form's data has no primary key value.
        return pk == null ? null : pk.toString();
    }

    /** Takes the lock of the operation on the role for the current user and notes it in the form's page cache. */
    public static boolean lockRole(IFormView view, String entity, String opKey, String lockedMsg) {
        // Without a role id the lock is taken on a null id.
        String roleId = getRoleId(view);
        boolean locked = handleLock(roleId, entity, view, opKey, lockedMsg);
        if (locked) {
            // The entry holds everything releaseLock needs, so the release does not depend on the
            // form's data. For example: perm_role|assignmember|123.
            view.getPageCache().put(ROLE_LOCK, entity + "|" + opKey + "|" + roleId);
        }
        return locked;
    }

    /** Releases the lock the form took on its role (see lockRole). */
    public static void releaseLock(IFormView view) {
        String lock = view.getPageCache().get(ROLE_LOCK);
        if (HRStringUtils.isEmpty(lock)) {
            return;
        }
        // With limit 3, the role id stays whole even if it contains a bar.
        String[] parts = lock.split("\\|", 3);
        MutexHelper.release(parts[0], parts[1], parts[2]);
        // Removing the entry makes a second call do nothing.
        view.getPageCache().remove(ROLE_LOCK);
    }

    /** Fills the multi-select role-type combo with the role types of the field's metadata. */
    public static void initRoleTypeMulCombo(IFormView view) {
        IDataEntityProperty property = view.getModel().getDataEntityType().findProperty("roletype");
        MulComboEdit combo = view.getControl("roletype");
        // A form without the field or without its multi-combo control is left as it is.
        if (!(property instanceof ComboProp) || combo == null) {
            return;
        }
        List<ComboItem> items = new ArrayList<>();
        for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
            items.add(new ComboItem(item.getName(), item.getValue()));
        }
        combo.setComboItems(items);
    }

    /** Whether another role than roleId (null: any role) has the number. */
    public static boolean checkNumberExist(String roleId, String number) {
        return roleExists(roleId, new QFilter("number", "=", number));
    }

    /** Whether another role than roleId (null: any role) has the name. */
    public static boolean checkNameExist(String roleId, String name) {
        return roleExists(roleId, new QFilter("name", "=", name));
    }

    private static boolean roleExists(String roleId, QFilter filter) {
        if (HRStringUtils.isNotEmpty(roleId)) {
            // The role itself is excluded, so saving a role with its own number or name is not a
            // clash.
            filter.and(new QFilter("id", "!=", roleId));
        }
        return new HRBaseServiceHelper("perm_role").isExists(filter);
    }

    /** The tip beside a field: a success without text, or the failure message. */
    public static FieldTip showValidatTip(IFormView view, boolean success, String msg, String fieldKey) {
        FieldTip tip = new FieldTip();
        tip.setSuccess(success);
        tip.setFieldKey(fieldKey);
        // A success shows no text even when a message is given.
        tip.setTip(success ? "" : msg);
        return tip;
    }
}
