package kd.hr.hrcs.bussiness.service.perm.init;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * The sheets of the user-permission init template: sheet keys and their (localised) names, the
 * field keys of each sheet's hidden key row, and the converters of the sheets' option texts.
 */
public class PermTemplateFieldMap {

    private static final String COMPONENT = "hrmp-hrcs-formplugin";

    private PermTemplateFieldMap() {
    }

    /**
     * Sheet key to sheet name, in template order.
     */
    public static Map<String, String> getTemplateNames() {
        // A new map is built on each call, so the names follow the current language. Insertion
        // order is the template's sheet order.
        Map<String, String> names = new LinkedHashMap<>(4);
        names.put("importUserR", ResManager.loadKDString("用户角色", "PermSheetHelper_1", COMPONENT));
        names.put("importUserDr", ResManager.loadKDString("用户自定义角色数据规则", "PermSheetHelper_2", COMPONENT));
        names.put("importUserBD", ResManager.loadKDString("用户自定义角色基础资料数据范围", "PermSheetHelper_3", COMPONENT));
        names.put("importUserFp", ResManager.loadKDString("用户自定义角色字段权限", "PermSheetHelper_4", COMPONENT));
        return names;
    }

    public static String getTemplateName(String key) {
        return getTemplateNames().get(key);
    }

    /**
     * The key of the sheet with this name; a name cut short (sheet names are limited in length)
     * matches the sheet name that contains it.
     */
    public static String getTemplateSheetName(String sheetName) {
        return sheetKey(getTemplateNames(), sheetName);
    }

    /**
     * The role template shares this method. A null name gives null.
     */
    static String sheetKey(Map<String, String> names, String sheetName) {
        if (sheetName == null) {
            return null;
        }
        // This holds the first sheet, in template order, whose name contains the given one. It is
        // used only if no sheet name equals it exactly.
        String found = null;
        for (Map.Entry<String, String> entry : names.entrySet()) {
            // An exact match wins, even over a contained match found on an earlier sheet.
            if (entry.getValue().equals(sheetName)) {
                return entry.getKey();
            }
            if (found == null && entry.getValue().contains(sheetName)) {
                found = entry.getKey();
            }
        }
        return found;
    }

    /**
     * Data scope text of the user role sheet: "0" for the role's range, "1" for a custom range,
     * null for any other text.
     */
    public static String getCustom(String scopeText) {
        // The texts are loaded in the current language, so a sheet filled in another language
        // yields null. A null input also yields null.
        if (ResManager.loadKDString("自定义范围", "PermSheetHelper_24", COMPONENT).equals(scopeText)) {
            return "1";
        }
        if (ResManager.loadKDString("与角色范围一致", "PermSheetHelper_23", COMPONENT).equals(scopeText)) {
            return "0";
        }
        return null;
    }

    /**
     * The user role's custom-range flag for a data scope text: "1" for a custom range, else "0".
     */
    public static String getCustomEnable(String scopeText) {
        // A null or unmatched text counts as the role's range and gives "0".
        return "1".equals(getCustom(scopeText)) ? "1" : "0";
    }

    /**
     * View / edit text of the field sheet: true for 允许.
     */
    public static boolean getFieldCustomEnable(String text) {
        // Any other text, including null, means not allowed.
        return ResManager.loadKDString("允许", "PermSheetHelper_57", COMPONENT).equals(text);
    }

    /**
     * Columns of the user role sheet (dimension columns follow them).
     */
    public enum UserRole {
        user_num("usernum"), user_name("username"), org_num("orgnum"), org_name("orgname"), role_num("rolenum"),
        role_name("rolename"), start_time("starttime"), end_time("endtime"), data_scope("datascope"),
        bu_type("butype"), bu_org("buorg");

        private final String key;

        UserRole(String key) {
            this.key = key;
        }

        /**
         * This is the field key of the column in the sheet's hidden key row.
         */
        public String getKey() {
            return key;
        }
    }

    /**
     * Columns of the user data-rule sheet.
     */
    public enum UserDr {
        user_num("usernum"), user_name("username"), org_num("orgnum"), org_name("orgname"), role_num("rolenum"),
        role_name("rolename"), app_num("appnum"), app_name("appname"), entity_num("entitynum"),
        entity_name("entityname"), perm("perm"), rule_num("rulenum"), rule_name("rulename");

        private final String key;

        UserDr(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Columns of the user base-data data-range sheet.
     */
    public enum UserBD {
        user_num("usernum"), user_name("username"), org_num("orgnum"), org_name("orgname"), role_num("rolenum"),
        role_name("rolename"), app_num("appnum"), app_name("appname"), entity_num("entitynum"),
        /**
         * The keys of bd_prop and bd_name are spelled out in full, not the constant names with the
         * underscore dropped.
         */
        entity_name("entityname"), bd_prop("basedataprop"), bd_name("basedataname"), rule_num("rulenum"),
        rule_name("rulename");

        private final String key;

        UserBD(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Columns of the user field-permission sheet.
     */
    public enum UserField {
        user_num("usernum"), user_name("username"), org_num("orgnum"), org_name("orgname"), role_num("rolenum"),
        role_name("rolename"), app_num("appnum"), app_name("appname"), entity_num("entitynum"),
        entity_name("entityname"), field_prop("fieldprop"), field_name("fieldname"), view("view"), edit("edit");

        private final String key;

        UserField(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
