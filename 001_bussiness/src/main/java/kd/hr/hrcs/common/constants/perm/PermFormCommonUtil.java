package kd.hr.hrcs.common.constants.perm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Apps and their extension apps (t_meta_bizapp: an extension app names its original app in
 * fmasterid).
 */
public class PermFormCommonUtil {

    private PermFormCommonUtil() {
    }

    /** The app and its extension apps. */
    public static List<String> getAllExtAppId(String appId) {
        List<String> appIds = new ArrayList<>();
        appIds.add(appId);
        return getAllExtAppId(appIds);
    }

    /** The apps and their extension apps, each once. */
    public static List<String> getAllExtAppId(List<String> appIds) {
        // The given apps come first in their order, then the extensions; duplicates are dropped.
        Set<String> result = new LinkedHashSet<>(appIds);
        // The query is skipped for an empty list, where "in ()" would be invalid SQL.
        if (!appIds.isEmpty()) {
            // One placeholder per id, e.g. three ids give "?,?,?"; the ids go in as parameters.
            String marks = String.join(",", Collections.nCopies(appIds.size(), "?"));
            // Direct extensions only; extensions of an extension app are not followed.
            DB.query(DBRoute.meta, "select fid from t_meta_bizapp where fmasterid in (" + marks + ")", appIds.toArray(), rs -> {
                while (rs.next()) {
                    result.add(rs.getString("fid"));
                }
                return null;
            });
        }
        return new ArrayList<>(result);
    }

    /** Every app → its original app (itself for an app that extends none). */
    public static Map<String, String> getExtAppAndOrgnlAppRel() {
        return DB.query(DBRoute.meta, "select fid, fmasterid from t_meta_bizapp", rs -> {
            Map<String, String> rel = new LinkedHashMap<>();
            while (rs.next()) {
                String master = rs.getString("fmasterid");
                rel.put(rs.getString("fid"), master == null || master.trim().isEmpty() ? rs.getString("fid") : master);
            }
            return rel;
        });
    }
}
