package kd.hr.hrcs.bussiness.service.perm.hradmin;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Struct projects as the admin-group editor lists them.
 */
public class HRAdminGroupService {

    /**
     * Orders struct projects in place: those whose team type is system preset first, then the
     * others, each group in its given order.
     */
    public static void sorted(List<DynamicObject> structProjects, Map<Long, Boolean> typePreset) {
        // List.sort is stable and false sorts before true. Preset types (key false) therefore come
        // first, and each group keeps its given order. A team type missing from typePreset counts
        // as not preset.
        structProjects.sort(Comparator.comparing(
                project -> !Boolean.TRUE.equals(typePreset.get(project.getLong("otclassify.teamtype.id")))));
    }

    /** The ids of the org-team classifications (haos_otclassify) whose team type is custom. */
    public static List<Long> queryCustomTeamTypes() {
        // An empty list when no classification has a custom team type.
        return Arrays.stream(new HRBaseServiceHelper("haos_otclassify").queryOriginalArray("id",
                new QFilter[] {new QFilter("teamtype.iscustom", "=", Boolean.TRUE)}))
                .map(row -> row.getLong("id")).collect(Collectors.toList());
    }
}
