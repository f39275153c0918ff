package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Permission relations: related permission items (hrcs_permrelat) follow a main permission item;
 * a related item whose configuration (hrcs_permrelatcfg) does not allow it to be assigned on its
 * own (isassign "0") is granted with its main item only. Permission items are given by number.
 */
public class PermRelateServiceHelper {

    private PermRelateServiceHelper() {
    }

    /** Per app id, the "entity number#permission item number" pairs that may not be assigned on their own. */
    public static Map<String, Set<String>> queryAllPermRelateConfig() {
        Map<String, Set<String>> config = new HashMap<>(16);
        for (DynamicObject row : new HRBaseServiceHelper("hrcs_permrelatcfg").queryOriginalArray(
                "app.id,entitytype.number,permitem.number", new QFilter[]{new QFilter("isassign", "=", "0")})) {
            // Key format "entity#item", e.g. entity "E1" and item "P1" give "E1#P1".
            // hasAssignablePerm builds the same form, so both must change together.
            config.computeIfAbsent(row.getString("app.id"), key -> new HashSet<>(16))
                    .add(row.getString("entitytype.number") + "#" + row.getString("permitem.number"));
        }
        return config;
    }

    /**
     * Whether the entity has a function permission in the app that may be assigned: one whose
     * item is neither forbidden (item numbers) nor bound to its main item in the app's configuration.
     */
    public static boolean hasAssignablePerm(String entity, String app, Set<String> appConfig, Set<String> forbiddenPermNumbers) {
        // An entity without any function permission gives false.
        DynamicObject[] perms = new HRBaseServiceHelper("perm_functionperm").queryOriginalArray("permitem.number",
                new QFilter[]{new QFilter("entitytype", "=", entity)});
        // Both sets must be non-null; pass empty sets when nothing applies. The key must match the
        // format of queryAllPermRelateConfig.
        return Arrays.stream(perms).anyMatch(perm -> !forbiddenPermNumbers.contains(perm.getString("permitem.number"))
                && !appConfig.contains(entity + "#" + perm.getString("permitem.number")));
    }

    /** Permission item number to id. */
    public static Map<String, String> getPermInfo() {
        Map<String, String> info = new HashMap<>(16);
        // A number that repeats keeps the id of its last row.
        queryPermItems().forEach(item -> info.put(item.getString("number"), item.getString("id")));
        return info;
    }

    /** Permission item id to number. */
    public static Map<String, String> buildPermIdNumber() {
        Map<String, String> info = new HashMap<>(16);
        queryPermItems().forEach(item -> info.put(item.getString("id"), item.getString("number")));
        return info;
    }

    private static List<DynamicObject> queryPermItems() {
        return Arrays.asList(new HRBaseServiceHelper("perm_permitem").queryOriginalArray("id,number", new QFilter[0]));
    }

    /** Role id to role name, for the given role ids. */
    public static Map<String, String> getRoleInfo(List<String> roleIds) {
        Map<String, String> info = new HashMap<>(16);
        for (DynamicObject role : new HRBaseServiceHelper("perm_role").queryOriginalArray("id,name",
                new QFilter[]{new QFilter("id", "in", new HashSet<>(roleIds))})) {
            info.put(role.getString("id"), role.getString("name"));
        }
        return info;
    }

    /** Per app id and entity number, the related permission item numbers of its relations. */
    public static Map<String, Map<String, Set<String>>> buildAllRelatedPerm() {
        Map<String, Map<String, Set<String>>> related = new HashMap<>(16);
        for (DynamicObject relation : new HRBaseServiceHelper("hrcs_permrelat").loadDynamicObjectArray(new QFilter[0])) {
            for (DynamicObject entry : relation.getDynamicObjectCollection("entryentity")) {
                Set<String> items = related.computeIfAbsent(entry.getString("app.id"), key -> new HashMap<>(16))
                        .computeIfAbsent(entry.getString("entitytypeid.number"), key -> new HashSet<>(16));
                // permitemid holds comma-separated numbers, e.g. "P1,P2" adds P1 and P2. Relations
                // sharing an app and entity merge into one set.
                items.addAll(Arrays.asList(entry.getString("permitemid").split(",")));
            }
        }
        return related;
    }
}
