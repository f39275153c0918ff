/*
 * Core operations on org and employee management strategies. Both kinds share a
 * header-plus-entries shape, with one entry per business field naming the HR business unit, the
 * source org and the org it inherits from. A new org's strategy is built with
 * setCommonFieldStrategyByNewOrg followed by setEntryByColl. After a parent change,
 * getStrategyUpList refreshes inherited values and the batch updates save them.
 * getChangeStrategyEntitys and getChildStrategyEntrysDys find what changed and which inheriting
 * orgs it reaches. For moved orgs, copyStrategyByOrg adds new strategies before
 * disableStrategyCrossByOrg turns off all but the highest-id enabled one.
 */
package kd.hr.hrcs.bussiness.service;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.md.StrategyChangeInfo;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;

/**
 * 管理关系策略引擎: strategy classes, enabling, building strategies of new orgs, passing HR
 * business units down to inheriting orgs.
 */
public class StrategyHandleServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(StrategyHandleServiceHelper.class);
    private static final String ENTRY = "entryentity";
    /** The method a strategy class named in hrcs_strategy.classname answers. */
    private static final String STRATEGY_METHOD = "getHrbuByStrategyType";

    /**
     * Calls the strategy class by name: a public no-arg class with a method
     * getHrbuByStrategyType(DynamicObject, List, String, boolean) returning org id to values.
     */
    @SuppressWarnings("unchecked")
    public static Map<Long, Map<String, Object>> invokeStrategyType(String className, DynamicObject strategyType,
        List<Long> orgIds, String objectType, boolean isAllField) {
        // The class needs a public no-arg constructor and the exact public method signature. Any
        // lookup or invocation failure surfaces as a ReflectiveOperationException.
        try {
            // Surrounding blanks in the stored class name are removed before the class is looked
            // up.
            Class<?> clazz = Class.forName(className.trim());
            Method method = clazz.getMethod(STRATEGY_METHOD, DynamicObject.class, List.class, String.class, boolean.class);
            Object result = method.invoke(clazz.getDeclaredConstructor().newInstance(), strategyType, orgIds, objectType,
                isAllField);
            // A null result becomes an empty map so callers can iterate without a check. The cast
            // is unchecked, so values of the wrong type fail only where they are read.
            return result == null ? new HashMap<>() : (Map<Long, Map<String, Object>>) result;
        } catch (ReflectiveOperationException e) {
            LOGGER.error("invokeStrategyType() class:{}", className, e);
            // An exception thrown inside the strategy arrives wrapped in an
            // InvocationTargetException. Its cause's message is passed on, so the business error
            // shows instead of the reflection wrapper.
            throw new KDBizException(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
        }
    }

    public static QFilter queryEnableAndDefEntryByBussinessField(Long orgId, Long bussinessFieldId) {
        // Matches the enabled entries of one org for one business field.
        return new QFilter("orgteam", "=", orgId).and("bussinessfield", "=", bussinessFieldId).and("enable", "=", "1");
    }

    /** The HR business unit, inherited org and source org of the first entry; empty without one. */
    public static Map<String, Object> getHrbuReturnMap(DynamicObject[] strategyEntryDys, Long bussinessFieldId) {
        Map<String, Object> result = new HashMap<>();
        // Null or empty input gives an empty map, not null.
        if (strategyEntryDys == null || strategyEntryDys.length == 0) {
            return result;
        }
        // Only the first entry is read, so the array's order decides which one applies when
        // several match.
        DynamicObject entry = strategyEntryDys[0];
        result.put("bussinessfield", bussinessFieldId);
        result.put("hrbu", entry.getLong("hrbu.id"));
        result.put("inheritedorg", entry.getLong("inheritedorg.id"));
        result.put("sourceorg", entry.getLong("sourceorg.id"));
        return result;
    }

    public static void enableOrgStrategy(List<DynamicObject> orgDys) {
        // Passes the ids of the given org rows on; duplicate orgs collapse into one id.
        doEnableOrgStrategy(orgDys.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet()));
    }

    /**
     * Enables again the latest org and employee strategy of each org (the one a disable turned off;
     * older versions stay off) with all its entries.
     */
    public static void doEnableOrgStrategy(Set<Long> orgIds) {
        for (HRBaseServiceHelper helper : Arrays.asList(StrategyServiceHelper.ORG_STRATEGY_HELPER,
            StrategyServiceHelper.EMP_STRATEGY_HELPER)) {
            Map<Long, DynamicObject> latest = new HashMap<>();
            for (DynamicObject strategy : helper.loadDynamicObjectArray(new QFilter[] {new QFilter("orgteam", "in", orgIds)})) {
                // Keeps the highest-id strategy per org. For ids 10 and 15 only 15 is re-enabled,
                // and older versions stay as they are.
                latest.merge(strategy.getLong("orgteam.id"), strategy, (a, b) -> a.getLong("id") > b.getLong("id") ? a : b);
            }
            DynamicObject[] strategys = latest.values().toArray(new DynamicObject[0]);
            Date now = new Date();
            for (DynamicObject strategy : strategys) {
                // The header is set to status "C" and enabled, and every entry is enabled too, so
                // the whole latest version is active again.
                strategy.set("status", "C");
                strategy.set("enable", "1");
                strategy.set("modifytime", now);
                for (DynamicObject entry : strategy.getDynamicObjectCollection(ENTRY)) {
                    entry.set("entryenable", "1");
                }
            }
            // One save per strategy entity, first for org strategies and then for employee
            // strategies.
            helper.save(strategys);
        }
    }

    public static List<Long> initBussinessObjectIdList() {
        // Returns a fresh mutable list holding the employee and org business object ids, so
        // callers may add to it.
        return new ArrayList<>(Arrays.asList(ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP,
            ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_ORG));
    }

    /**
     * Returns a new, unsaved header for the org with creator and modifier stamps and effective
     * date now. Enable comes from the map, defaulting to "1"; an org id not in the map gets "1".
     */
    public static DynamicObject setCommonFieldStrategyByNewOrg(DynamicObject orgDy, HRBaseServiceHelper helper, long userId,
        Map<Long, String> orgIdToEnableMap) {
        Date now = new Date();
        DynamicObject strategy = helper.generateEmptyDynamicObject();
        strategy.set("orgteam", orgDy.getLong("id"));
        strategy.set("status", "C");
        strategy.set("enable", orgIdToEnableMap.getOrDefault(orgDy.getLong("id"), "1"));
        strategy.set("creator", userId);
        strategy.set("createtime", now);
        strategy.set("modifier", userId);
        strategy.set("modifytime", now);
        strategy.set("effdt", now);
        strategy.set("changetype", "0");
        return strategy;
    }

    /**
     * Header and entries of a new org's strategy: the root org and an org that is HR business unit
     * of a business type (or has no parent strategy) uses itself, other rows inherit the parent's
     * HR business unit and source org.
     */
    public static void setEntryByColl(DynamicObject orgDy, String type, HRBaseServiceHelper helper, DynamicObject strategy,
        DynamicObject parentStrategy, Map<Long, List<Long>> bussType2HROrgMap, Map<Long, Long> businessTypeRelaMap,
        Map<String, List<DynamicObject>> allFieldDys, Map<Long, Map<String, List<DynamicObject>>> strategyTypeMap,
        boolean isRootOrg) {
        // Type "1" selects the employee strategy types ("emp..." keys), and any other type selects
        // the org ones.
        String prefix = "1".equals(type) ? "emp" : "org";
        Long orgId = orgDy.getLong("id");
        // The root org, or an org whose parent has no strategy, points the header at itself
        // instead of inheriting.
        boolean own = isRootOrg || parentStrategy == null;
        // Builds keys such as "empCurRelatedHROrg" or "orgSameParent"; a key not in the map leaves
        // the header type null.
        Object headerType = first(allFieldDys, prefix + (own ? "CurRelatedHROrg" : "SameParent"));
        strategy.set("defstrategytype", headerType);
        strategy.set("inheritedorg", own ? orgId : parentStrategy.getLong("orgteam.id"));
        strategy.set("hrbu", own ? orgId : parentStrategy.getLong("hrbu.id"));
        strategy.set("sourceorg", own ? orgId : parentStrategy.getLong("sourceorg.id"));
        Map<Long, DynamicObject> parentEntries = new HashMap<>();
        if (parentStrategy != null) {
            parentStrategy.getDynamicObjectCollection(ENTRY).forEach(e -> parentEntries.put(e.getLong("bussinessfield.id"), e));
        }
        DynamicObjectCollection entries = strategy.getDynamicObjectCollection(ENTRY);
        int seq = 1;
        for (Map.Entry<Long, Map<String, List<DynamicObject>>> field : strategyTypeMap.entrySet()) {
            Long fieldId = field.getKey();
            // Finds the business type of the field, then the HR orgs of that type. An org listed
            // there is its own HR business unit for this field.
            List<Long> hrOrgs = bussType2HROrgMap.get(businessTypeRelaMap.get(fieldId));
            DynamicObject parentEntry = parentEntries.get(fieldId);
            // Example: the parent has an entry for field 5 with unit 200. Org 300, not in the HR
            // org list, inherits unit 200. If 300 is listed, it uses 300.
            boolean self = isRootOrg || parentEntry == null || hrOrgs != null && hrOrgs.contains(orgId);
            DynamicObject entry = helper.generateEmptyEntryDynamicObject(ENTRY);
            // seq counts from 1 in the iteration order of strategyTypeMap.
            entry.set("seq", seq++);
            entry.set("bussinessfield", fieldId);
            entry.set("entrydefstrategy", first(field.getValue(), prefix + (self ? "CurRelatedHROrg" : "SameParent")));
            entry.set("entryhrbu", self ? orgId : parentEntry.getLong("entryhrbu.id"));
            entry.set("entrysourceorg", self ? orgId : parentEntry.getLong("entrysourceorg.id"));
            entry.set("entryinheritedorg", self ? orgId : parentStrategy.getLong("orgteam.id"));
            entry.set("entryorgteam", orgId);
            entry.set("entryenable", strategy.get("enable"));
            entry.set("entryeffdt", strategy.get("effdt"));
            // "0" when the entry agrees with the header (both own or both inherited), "1" when
            // they differ; for example, the header inherits but this field is the org's own.
            entry.set("strategyentrytype", Objects.equals(own, self) ? "0" : "1");
            entries.add(entry);
        }
    }

    /**
     * Returns the first strategy stored under the key, or null when the map, the key or its list
     * is missing or empty.
     */
    private static DynamicObject first(Map<String, List<DynamicObject>> types, String key) {
        List<DynamicObject> list = types == null ? null : types.get(key);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /**
     * The org's strategies whose same-as-parent header and entries now name the parent and take its
     * HR business unit and source org (set on the returned rows).
     */
    public static List<DynamicObject> getStrategyUpList(DynamicObject[] strategys, DynamicObject[] parentStrategys) {
        List<DynamicObject> result = new ArrayList<>();
        // Without a parent strategy there is nothing to inherit, so no row is changed.
        if (parentStrategys.length == 0) {
            return result;
        }
        Map<Long, DynamicObject> parentEntries = new HashMap<>();
        // Only the first parent strategy supplies the values, matched to this org's entries by
        // business field id.
        parentStrategys[0].getDynamicObjectCollection(ENTRY).forEach(e -> parentEntries.put(e.getLong("bussinessfield.id"), e));
        for (DynamicObject strategy : strategys) {
            // A header whose default strategy type is "0" takes the parent's org, unit and source
            // org.
            boolean changed = "0".equals(strategy.getString("defstrategytype.strategytype"));
            if (changed) {
                strategy.set("inheritedorg", parentStrategys[0].get("orgteam"));
                strategy.set("hrbu", parentStrategys[0].get("hrbu"));
                strategy.set("sourceorg", parentStrategys[0].get("sourceorg"));
            }
            for (DynamicObject entry : strategy.getDynamicObjectCollection(ENTRY)) {
                DynamicObject parentEntry = parentEntries.get(entry.getLong("bussinessfield.id"));
                // Only entries of type "0" that have a parent entry for the same field are
                // updated; the others keep their values.
                if (parentEntry == null || !"0".equals(entry.getString("entrydefstrategy.strategytype"))) {
                    continue;
                }
                entry.set("entryhrbu", parentEntry.get("entryhrbu"));
                entry.set("entrysourceorg", parentEntry.get("entrysourceorg"));
                entry.set("entryinheritedorg", parentStrategys[0].get("orgteam"));
                changed = true;
            }
            // A strategy is returned if its header or any entry changed. The changes are in memory
            // only, for batchUpdate to save.
            if (changed) {
                result.add(strategy);
            }
        }
        return result;
    }

    public static void batchUpdateOrgStrategy(List<DynamicObject> strategys, Long orgTeamId) {
        batchUpdate(StrategyServiceHelper.ORG_STRATEGY_HELPER, strategys, orgTeamId);
    }

    public static void batchUpdateEmpStrategy(List<DynamicObject> strategys, Long orgTeamId) {
        batchUpdate(StrategyServiceHelper.EMP_STRATEGY_HELPER, strategys, orgTeamId);
    }

    private static void batchUpdate(HRBaseServiceHelper helper, List<DynamicObject> strategys, Long orgTeamId) {
        // An empty list returns before logging and saving.
        if (strategys.isEmpty()) {
            return;
        }
        LOGGER.info("batchUpdate() entity:{}, orgTeamId:{}, size:{}", helper.getEntityName(), orgTeamId, strategys.size());
        Date now = new Date();
        // All rows get the same modify time before the single save.
        strategys.forEach(dy -> dy.set("modifytime", now));
        helper.save(strategys.toArray(new DynamicObject[0]));
    }

    /**
     * Compares the old and new entries per business field: the names of the changed fields, the
     * entries whose HR business unit changed and a change record for each of them.
     */
    public static void getChangeStrategyEntitys(Map<Long, DynamicObject> oldEntries, Map<Long, DynamicObject> newEntries,
        Map<Long, List<String>> changedFields, List<DynamicObject> hrbuChanged, String strategyType,
        Map<Long, List<StrategyChangeInfo>> changeInfos) {
        // For each new entry, the ids of four fields are compared with the old entry of the same
        // business field.
        newEntries.forEach((fieldId, newEntry) -> {
            DynamicObject oldEntry = oldEntries.get(fieldId);
            List<String> names = new ArrayList<>();
            for (String name : Arrays.asList("entryhrbu", "entrysourceorg", "entryinheritedorg", "entrydefstrategy")) {
                // A missing old entry lists all four fields as changed. Otherwise, for example,
                // old unit 100 and new unit 200 list "entryhrbu".
                if (oldEntry == null || oldEntry.getLong(name + ".id") != newEntry.getLong(name + ".id")) {
                    names.add(name);
                }
            }
            changedFields.put(fieldId, names);
            // A field with no old entry appears in changedFields but gets no change record, since
            // there is no old unit to report.
            if (oldEntry != null && names.contains("entryhrbu")) {
                hrbuChanged.add(newEntry);
                changeInfos.computeIfAbsent(fieldId, k -> new ArrayList<>()).add(new StrategyChangeInfo(
                    newEntry.getLong("entryorgteam.id"), fieldId, oldEntry.getLong("entryhrbu.id"),
                    newEntry.getLong("entryhrbu.id")));
            }
        });
        // Logs only the business field ids that had a unit change.
        LOGGER.info("getChangeStrategyEntitys() type:{}, changed:{}", strategyType, changeInfos.keySet());
    }

    /**
     * The entries of other orgs of the business field that inherit from the entry's org, directly
     * or through orgs that inherit from it.
     */
    public static List<DynamicObject> getChildStrategyEntrysDys(String strategyType, DynamicObject oldEntry,
        Long bussinessFieldId) {
        // "emp" reads employee entries; any other type reads org entries.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("emp".equals(strategyType) ? "hrcs_empstrentry" : "hrcs_orgstrentry");
        // seen starts with the entry's own org so it is never returned. Each round queries enabled
        // entries that inherit from the previous round's orgs and are not yet seen.
        Set<Long> seen = new HashSet<>(Collections.singleton(oldEntry.getLong("entryorgteam.id")));
        Set<Long> parents = new HashSet<>(seen);
        List<DynamicObject> result = new ArrayList<>();
        while (!parents.isEmpty()) {
            QFilter filter = new QFilter("inheritedorg", "in", parents).and("bussinessfield", "=", bussinessFieldId)
                .and("orgteam", "not in", seen).and("enable", "=", "1");
            DynamicObject[] children = helper.query(StrategyServiceHelper.STRATEGYENTRY_QUERY_STR, new QFilter[] {filter});
            result.addAll(Arrays.asList(children));
            // seen::add drops orgs already reached, so a cycle cannot loop, and the walk ends once
            // a round finds no new org. For example, org 1 gives 2 and 3, 2 gives 4, and the next
            // round finds nothing.
            parents = Arrays.stream(children).map(dy -> dy.getLong("orgteam.id")).filter(seen::add).collect(Collectors.toSet());
        }
        return result;
    }

    /** Builds strategies for the moved orgs (key org id, value the org after the move) under their new parent. */
    public static void copyStrategyByOrg(Map<Long, DynamicObject> orgMap) {
        // Passes the moved org rows to addStrategyByNewOrg, which builds their strategies.
        StrategyServiceHelper.addStrategyByNewOrg(new ArrayList<>(orgMap.values()));
    }

    /** Disables the older strategies of the moved orgs, keeping the last one built. */
    public static void disableStrategyCrossByOrg(Map<Long, DynamicObject> orgMap) {
        for (HRBaseServiceHelper helper : Arrays.asList(StrategyServiceHelper.ORG_STRATEGY_HELPER,
            StrategyServiceHelper.EMP_STRATEGY_HELPER)) {
            List<DynamicObject> disabled = new ArrayList<>();
            for (Long orgId : orgMap.keySet()) {
                List<DynamicObject> strategys = new ArrayList<>(Arrays.asList(helper.loadDynamicObjectArray(
                    new QFilter[] {new QFilter("orgteam", "=", orgId), new QFilter("enable", "=", "1")})));
                // With fewer than two enabled strategies there is no older one to turn off.
                if (strategys.size() < 2) {
                    continue;
                }
                // Sorted ascending by id, so the last strategy is the newest and stays enabled.
                // For ids 7, 12 and 20, strategies 7 and 12 are disabled.
                strategys.sort((a, b) -> Long.compare(a.getLong("id"), b.getLong("id")));
                for (DynamicObject strategy : strategys.subList(0, strategys.size() - 1)) {
                    strategy.set("enable", "0");
                    strategy.getDynamicObjectCollection(ENTRY).forEach(e -> e.set("entryenable", "0"));
                    disabled.add(strategy);
                }
            }
            // One save per strategy entity for all disabled headers and entries.
            helper.save(disabled.toArray(new DynamicObject[0]));
        }
    }

    /** The level of each org team. */
    public static HashMap<Long, Integer> getOrgLevelMap(Set<Long> orgIds) {
        HashMap<Long, Integer> result = new HashMap<>();
        // Null or empty input gives an empty map without a query.
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        for (DynamicObject org : new HRBaseServiceHelper("haos_adminorgteam").query("id,level",
            new QFilter[] {new QFilter("id", "in", orgIds)})) {
            // An org id the query does not return has no key in the result.
            result.put(org.getLong("id"), org.getInt("level"));
        }
        return result;
    }
}
