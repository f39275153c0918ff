package kd.hr.hrcs.bussiness.service.perm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Role management look-ups shared by the permission screens.
 */
public class RoleManageService {

    private RoleManageService() {
    }

    /**
     * The numbers of the entities whose permissions are not controlled (no control dimension, the
     * entity object's "nopermctrl"), cached for the day.
     */
    public static Set<String> getNoCtrlPermEntitysFromCache() {
        // The result is cached under type "noctrlpermentity" and key "all" until the day ends. The
        // HashSet type reference makes each call get its own mutable HashSet read back from JSON.
        return HRPermCacheMgr.getCacheToday("noctrlpermentity", "all", new TypeReference<HashSet<String>>() {
        }, () -> Arrays.stream(new HRBaseServiceHelper("bos_entityobject").queryOriginalArray("number",
                new QFilter[]{new QFilter("nopermctrl", "=", Boolean.TRUE)}))
                .map(row -> row.getString("number")).collect(Collectors.toCollection(HashSet::new)));
    }
}
