package kd.hr.hrcs.bussiness.strategy.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.StrategyServiceHelper;

/**
 * Strategy class of the inheriting strategy types (named in hrcs_strategy.classname): type 0 takes
 * the HR business units of the parent org, type 1 those of the group, type 2 those of the company
 * above the org, type 5 (an org chosen by hand) those of the org given.
 */
public class InheritStrategyTypeServiceImpl {

    /**
     * Org id to the inherited org's values: for one business field (isAllField false) "hrbu",
     * "inheritedorg" and "sourceorg"; for all fields "inheritedorg" and per field id
     * "&lt;id&gt;hrbu", "&lt;id&gt;inheritedorg", "&lt;id&gt;sourceorg".
     */
    public Map<Long, Map<String, Object>> getHrbuByStrategyType(DynamicObject strategyType, List<Long> orgIds,
        String objectType, boolean isAllField) {
        Map<Long, Map<String, Object>> result = new HashMap<>();
        // objectType "1" reads employee strategy entries; any other value reads org entries.
        String entryEntity = "1".equals(objectType) ? "hrcs_empstrentry" : "hrcs_orgstrentry";
        long fieldId = strategyType.getLong("bussinessfield.id");
        for (Long orgId : orgIds) {
            Long inheritedOrg = getInheritedOrg(strategyType.getString("strategytype"), orgId);
            // An org with no org to inherit from gets no key in the result.
            if (inheritedOrg == null) {
                continue;
            }
            Map<String, Object> values = new HashMap<>();
            values.put("inheritedorg", inheritedOrg);
            QFilter filter = new QFilter("orgteam", "=", inheritedOrg).and("enable", "=", "1");
            if (!isAllField) {
                filter.and("bussinessfield", "=", fieldId);
            }
            for (DynamicObject entry : new HRBaseServiceHelper(entryEntity).query(
                StrategyServiceHelper.STRATEGYENTRY_QUERY_STR, new QFilter[] {filter})) {
                // With all fields, keys carry the field id, so field 7 gives "7hrbu". With one
                // field, a later entry overwrites an earlier one.
                String prefix = isAllField ? String.valueOf(entry.getLong("bussinessfield.id")) : "";
                values.put(prefix + "hrbu", entry.getLong("hrbu.id"));
                values.put(prefix + "inheritedorg", inheritedOrg);
                values.put(prefix + "sourceorg", entry.getLong("sourceorg.id"));
            }
            result.put(orgId, values);
        }
        return result;
    }

    private Long getInheritedOrg(String type, Long orgId) {
        DynamicObject org;
        // strategytype must not be null, because switching on a null String throws.
        switch (type) {
            case "1":
                org = StrategyServiceHelper.getCompanyByAdminOrgId(orgId, true);
                break;
            case "2":
                org = StrategyServiceHelper.getOnlyCompanyByAdminOrgId(orgId, false);
                break;
            case "5":
                // Type 5 inherits from the org itself.
                return orgId;
            default:
                // Every other type takes the parent of the org; an org with no row or no parent
                // gives null.
                DynamicObject self = new HRBaseServiceHelper("haos_adminorghr").queryOne(orgId);
                org = self == null ? null : self.getDynamicObject("parent");
                break;
        }
        return org == null ? null : org.getLong("id");
    }
}
