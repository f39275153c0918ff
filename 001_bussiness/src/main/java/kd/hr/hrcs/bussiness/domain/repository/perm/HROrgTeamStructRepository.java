/*
 * Reads org team structure rows, with one shared field list, from either the standard or the
 * custom structure entity. Rows can be selected by org boid, by structure project or as a subtree.
 * Every public method goes through query, which adds the version filter: current versions when no
 * date is given, otherwise versions whose bsed..bsled range overlaps the requested period.
 * getOrgTeamDyCollection runs up to two queries per structure entity. The first finds the matched
 * orgs and the second, when asked for, finds their descendants by long number prefix.
 */
package kd.hr.hrcs.bussiness.domain.repository.perm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织团队架构的查询：标准架构 haos_adminorgstructure，自定义架构 haos_customotstruct。
 * orgteam/parent 是组织的 boid，orgteamhisid 是组织的历史版本 id。
 */
public class HROrgTeamStructRepository {

    private static final String STD_STRUCT = "haos_adminorgstructure";

    private static final String CUSTOM_STRUCT = "haos_customotstruct";

    /**
     * The aliases (orgteam, parent, orgteamhisid and so on) are the names callers read from the
     * returned rows. Here parent holds the parent org's boid, not its version id.
     */
    private static final String FIELDS = "orgteam.boid orgteam,parentorgteam.boid parent,orgteam.otclassify.id otclassify,"
            + "structlongnumber,orgteam.id orgteamhisid,bsed,bsled,structproject.id structproject";

    private HROrgTeamStructRepository() {
    }

    public static DynamicObjectCollection getAllOrgTeamListByBoIdStd(Set<Long> boIds, Date effStartDate, Date effEndDate) {
        return query(STD_STRUCT, effStartDate, effEndDate, new QFilter("orgteam.boid", QCP.in, boIds));
    }

    public static DynamicObjectCollection getAllOrgTeamListByBoIdCustom(Set<Long> boIds, Date effStartDate, Date effEndDate) {
        return query(CUSTOM_STRUCT, effStartDate, effEndDate, new QFilter("orgteam.boid", QCP.in, boIds));
    }

    public static DynamicObjectCollection getAllOrgTeamListByStructStd(Set<Long> structProjects, Date effStartDate, Date effEndDate) {
        return query(STD_STRUCT, effStartDate, effEndDate, new QFilter("structproject", QCP.in, structProjects));
    }

    public static DynamicObjectCollection getAllOrgTeamListByStructCustom(Set<Long> structProjects, Date effStartDate, Date effEndDate) {
        return query(CUSTOM_STRUCT, effStartDate, effEndDate, new QFilter("structproject", QCP.in, structProjects));
    }

    /**
     * 架构内的组织（boid），含下级时加上长编码在其下的组织；标准与自定义架构表都查。
     */
    public static DynamicObjectCollection getOrgTeamDyCollection(Set<Long> orgIds, boolean containSub, Long structProject,
                                                                 Date effStartDate, Date effEndDate) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (String entity : new String[]{STD_STRUCT, CUSTOM_STRUCT}) {
            // The same project filter is used for the direct query and the descendant query, so
            // descendants come only from the requested structure project.
            QFilter structFilter = new QFilter("structproject", QCP.equals, structProject);
            DynamicObjectCollection orgs = query(entity, effStartDate, effEndDate,
                    new QFilter("orgteam.boid", QCP.in, orgIds), structFilter);
            result.addAll(orgs);
            // Without containSub there is nothing more to fetch. Without matched orgs there would
            // be no prefix to build, and subFilter would stay null.
            if (!containSub || orgs.isEmpty()) {
                continue;
            }
            QFilter subFilter = null;
            for (DynamicObject org : orgs) {
                // The pattern is the org's long number followed by "!" and any tail. For example,
                // "01!02" yields "01!02!%", which matches "01!02!05" but not "01!02" itself; that
                // org was already added by the first query.
                QFilter like = new QFilter("structlongnumber", QCP.like, org.getString("structlongnumber") + "!%");
                subFilter = subFilter == null ? like : subFilter.or(like);
            }
            result.addAll(query(entity, effStartDate, effEndDate, subFilter, structFilter));
        }
        return result;
    }

    /**
     * 有日期时取与 [effStartDate, effEndDate] 相交的版本，否则取当前版本。
     */
    private static DynamicObjectCollection query(String entity, Date effStartDate, Date effEndDate, QFilter... filter) {
        List<QFilter> filters = new ArrayList<>(Arrays.asList(filter));
        // With neither date given, only the current version of each row is returned.
        if (effStartDate == null && effEndDate == null) {
            filters.add(new QFilter("iscurrentversion", QCP.equals, Boolean.TRUE));
        }
        // Overlap test: a version counts if it starts on or before the period end and ends on or
        // after the period start. When only one date is given, only that side is bounded; for
        // example, only effEndDate keeps every version that starts by that date.
        if (effEndDate != null) {
            filters.add(new QFilter("bsed", QCP.less_equals, effEndDate));
        }
        if (effStartDate != null) {
            filters.add(new QFilter("bsled", QCP.large_equals, effStartDate));
        }
        return new HRBaseServiceHelper(entity).queryOriginalCollection(FIELDS, filters.toArray(new QFilter[0]));
    }
}
