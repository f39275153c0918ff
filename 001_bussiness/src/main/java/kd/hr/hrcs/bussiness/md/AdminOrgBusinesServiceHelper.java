package kd.hr.hrcs.bussiness.md;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;

/**
 * Admin org look-ups over the admin org structure (haos_adminorgstructure).
 */
public class AdminOrgBusinesServiceHelper {

    private AdminOrgBusinesServiceHelper() {
    }

    /**
     * The number of direct sub-orgs of each org (id as text) that the query shows; orgs without
     * any are left out. Disabled ("0") and unused ("2") orgs count only when the query shows them.
     */
    public static Map<String, Integer> getSubAdminOrgCountMap(AdminOrgQueryParamInfo queryParamInfo, List<String> orgIds) {
        List<QFilter> filters = new ArrayList<>();
        // Ids arrive as text and are converted to Long; a non-numeric id throws
        // NumberFormatException.
        filters.add(new QFilter("parentorgteam", "in", orgIds.stream().map(Long::valueOf).collect(Collectors.toList())));
        if (!queryParamInfo.isShowUnused()) {
            // The two enable filters are ANDed, so hiding both keeps only orgs whose enable is
            // neither "2" nor "0".
            filters.add(new QFilter("orgteam.enable", "!=", "2"));
        }
        if (!queryParamInfo.isShowDisabled()) {
            filters.add(new QFilter("orgteam.enable", "!=", "0"));
        }
        Map<String, Integer> counts = new HashMap<>(16);
        for (DynamicObject row : HRBaseDaoFactory.getInstance("haos_adminorgstructure")
                .queryColl("parentorgteam", filters.toArray(new QFilter[0]), null)) {
            // Each structure row under a parent adds one; keys are the parent id as text. Parents
            // with no rows get no key, so readers need a default of 0.
            counts.merge(row.getString("parentorgteam"), 1, Integer::sum);
        }
        return counts;
    }
}
