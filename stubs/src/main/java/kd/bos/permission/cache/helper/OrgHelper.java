// Stand-in for the host platform's permission module: orgs (bos_org) by id, and the type of each
// org pattern (bos_org_pattern).
package kd.bos.permission.cache.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.Queries;

public class OrgHelper {

    private OrgHelper() {
    }

    /** Org id to org name, of every org. */
    public static Map<String, String> getAllOrgNameMap() {
        Map<String, String> names = new LinkedHashMap<>();
        Queries.query("bos_org", "id, name", null, null, -1).forEach(org -> names.put(org.getString("id"), org.getString("name")));
        return names;
    }

    /** Org pattern id to its pattern type. */
    public static Map<String, String> getOrgPatternTypeMap() {
        Map<String, String> types = new LinkedHashMap<>();
        Queries.query("bos_org_pattern", "id, patterntype", null, null, -1)
                .forEach(pattern -> types.put(pattern.getString("id"), pattern.getString("patterntype")));
        return types;
    }
}
