package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The permission items of a business object that a role's data rules are set for.
 */
public class HRPermDataRuleServiceHelper {

    private HRPermDataRuleServiceHelper() {
    }

    /** One checkbox per permission item of the entity: key (the item's id) and name. */
    public static List<Map<String, String>> buildControlItem(IFormView view, String entityNum, String appId) {
        // Always ordered by the function permissions' seq.
        return getPermItemMapInfoList(view, entityNum, appId, Boolean.TRUE);
    }

    /**
     * The permission items of the entity's function permissions (perm_functionperm): key and id
     * (the item's id), name; in the function permissions' order when ordered, else by item number.
     */
    public static List<Map<String, String>> getPermItemMapInfoList(IFormView view, String entityNum, String appId, Boolean ordered) {
        DynamicObject[] funcPerms = new HRBaseServiceHelper("perm_functionperm").queryOriginalArray(
                "permitem.id,permitem.name,permitem.number", new QFilter[] {new QFilter("entitytype", "=", entityNum)},
                Boolean.TRUE.equals(ordered) ? "seq" : "permitem.number");
        Map<String, Map<String, String>> items = new LinkedHashMap<>(funcPerms.length);
        for (DynamicObject funcPerm : funcPerms) {
            String id = funcPerm.getString("permitem.id");
            Map<String, String> item = new LinkedHashMap<>(4);
            item.put("key", id);
            // key and id hold the same item id.
            item.put("id", id);
            item.put("name", funcPerm.getString("permitem.name"));
            // Several function permissions can share an item, so each item is kept once, at its
            // first position. For example, items A, B, A give A, B.
            items.putIfAbsent(id, item);
        }
        return new ArrayList<>(items.values());
    }
}
