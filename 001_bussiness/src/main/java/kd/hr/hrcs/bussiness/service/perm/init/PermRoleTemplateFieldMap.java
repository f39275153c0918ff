package kd.hr.hrcs.bussiness.service.perm.init;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * The sheets of the role init template: sheet keys and their (localised) names.
 */
public class PermRoleTemplateFieldMap {

    private static final String COMPONENT = "hrmp-hrcs-formplugin";

    private PermRoleTemplateFieldMap() {
    }

    /**
     * Sheet key to sheet name, in template order.
     */
    public static Map<String, String> getRoleTemplateNames() {
        // A new map is built on each call, so the names are loaded in the language current at that
        // time. LinkedHashMap keeps the template's sheet order.
        Map<String, String> names = new LinkedHashMap<>(5);
        names.put("importRoleList", ResManager.loadKDString("角色基本信息", "PermSheetHelper_91", COMPONENT));
        names.put("importRoleFunc", ResManager.loadKDString("角色功能权限", "PermSheetHelper_92", COMPONENT));
        names.put("importRoleDim", ResManager.loadKDString("角色维度", "PermSheetHelper_93", COMPONENT));
        names.put("importRoleDataRange", ResManager.loadKDString("角色数据范围", "PermSheetHelper_94", COMPONENT));
        names.put("importRoleFp", ResManager.loadKDString("角色字段权限", "PermSheetHelper_95", COMPONENT));
        return names;
    }

    /**
     * Returns null for a key that is not one of the five sheets.
     */
    public static String getRoleTemplateName(String key) {
        return getRoleTemplateNames().get(key);
    }

    /**
     * The key of the sheet with this name; a name cut short matches the sheet name that contains it.
     */
    public static String getRoleTemplateSheetName(String sheetName) {
        // Returns null for a null name or a name that matches no sheet.
        return PermTemplateFieldMap.sheetKey(getRoleTemplateNames(), sheetName);
    }
}
