/*
 * Dimension value groups and data-rule conditions are loaded for roles or user-role relations, and
 * each result is kept in HRPermCacheMgr's day cache. Every public method builds a key from its own
 * name and its arguments, then passes a loader to getCacheToday; the value that loader returns is
 * what the cache holds under that key. Role and relation look-ups share the two private generic
 * queries and differ only in the table, the owner field and the key type. Groups go under the
 * role-dimension-value cache type and data rules go under the data-rule type.
 */
package kd.hr.hrcs.bussiness.service.perm.check.cache;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.DimValueGroup;

/**
 * The dimension value groups granted to roles (hrcs_roledimgrp) and to user-role relations
 * (hrcs_userroledimgrp) under a function, cached for the day. Each call gets groups of its own.
 */
public class DataRangeServiceHelperWithCache {

    /**
     * Entry fields of a group row, read back in queryDimValGroups under each entry's own field
     * names; owner is prefixed to them in the select.
     */
    private static final String GROUP_FIELDS = "entry.dimension,entry.isall,entry.otclassify,entry.admincontainssub,"
            + "entry.containssub,entry.dimval,entry.valtype,entry.dynacond";

    /**
     * Role ids map to their groups; the look-up is keyed by sorted role ids, the function and
     * sorted dimension ids.
     */
    public static Map<String, List<DimValueGroup>> getRoleDimValGroupWithCache(Set<String> roleIds, Long funcId, Set<Long> dimIds) {
        // TreeSet sorts the ids, so {b, a} and {a, b} both give "[a, b]" and share one cache
        // entry.
        String cacheKey = "getRoleDimValGroupWithCache_" + new TreeSet<>(roleIds) + "_" + funcId + "_" + new TreeSet<>(dimIds);
        // The anonymous TypeReference subclass keeps the full generic map type, so the cache can
        // rebuild a Map<String, List<DimValueGroup>> rather than a raw map.
        return HRPermCacheMgr.getCacheToday(HRPermCacheMgr.getType4RoleDimValue(), cacheKey, new TypeReference<Map<String, List<DimValueGroup>>>() { },
                () -> queryDimValGroups("hrcs_roledimgrp", "role", roleIds, funcId, dimIds));
    }

    /**
     * Same as the role look-up, with relation ids as Long keys and rows read from
     * hrcs_userroledimgrp through the userrolerelat field.
     */
    public static Map<Long, List<DimValueGroup>> getUserRoleDimValGroupWithCache(Set<Long> relatIds, Long funcId, Set<Long> dimIds) {
        String cacheKey = "getUserRoleDimValGroupWithCache_" + new TreeSet<>(relatIds) + "_" + funcId + "_" + new TreeSet<>(dimIds);
        return HRPermCacheMgr.getCacheToday(HRPermCacheMgr.getType4RoleDimValue(), cacheKey, new TypeReference<Map<Long, List<DimValueGroup>>>() { },
                () -> queryDimValGroups("hrcs_userroledimgrp", "userrolerelat", relatIds, funcId, dimIds));
    }

    /**
     * Per role, the conditions (filter condition JSON, hrcs_datarule.rule) of its data rules on the app's entity
     * (hrcs_roledatarule); rules given for another permission item are left out, rules without one apply to all.
     */
    public static Map<String, List<String>> queryRoleDataRuleWithCache(Set<String> roleIds, String appId, String entityNumber, String permItemId) {
        // Every argument is part of the key, so the same roles under another permission item get a
        // separate entry; a null part is written as "null".
        String cacheKey = "queryRoleDataRuleWithCache_" + new TreeSet<>(roleIds) + "_" + appId + "_" + entityNumber + "_" + permItemId;
        return HRPermCacheMgr.getCacheToday(HRPermCacheMgr.getType4DataRule(), cacheKey, new TypeReference<Map<String, List<String>>>() { },
                () -> queryDataRules("hrcs_roledatarule", "role", roleIds, appId, entityNumber, permItemId));
    }

    /** Per user-role relation, the conditions of its own data rules on the app's entity (hrcs_userdatarule). */
    public static Map<Long, List<String>> queryUserDataRuleWithCache(Set<Long> relatIds, String appId, String entityNumber, String permItemId) {
        String cacheKey = "queryUserDataRuleWithCache_" + new TreeSet<>(relatIds) + "_" + appId + "_" + entityNumber + "_" + permItemId;
        return HRPermCacheMgr.getCacheToday(HRPermCacheMgr.getType4DataRule(), cacheKey, new TypeReference<Map<Long, List<String>>>() { },
                () -> queryDataRules("hrcs_userdatarule", "userrolerelate", relatIds, appId, entityNumber, permItemId));
    }

    /**
     * Shared by both data-rule look-ups: entityNumber is the rule table, owner its owner field,
     * and ruleEntity the entity the rules are set on.
     */
    @SuppressWarnings("unchecked")
    private static <K> Map<K, List<String>> queryDataRules(String entityNumber, String owner, Set<K> ownerIds, String appId,
                                                           String ruleEntity, String permItemId) {
        // Owner, app and entity must all match; an empty ownerIds set leaves the in-clause with
        // nothing to match.
        QFilter filter = new QFilter(owner, "in", ownerIds).and("bizapp", "=", appId).and("entitytype", "=", ruleEntity);
        if (permItemId != null && !permItemId.isEmpty()) {
            // With a permission item given, rules for that item and rules with an empty or null
            // item both pass. Without one, no item condition is added, so every rule of the entity
            // is returned.
            filter.and(new QFilter("permitem", "=", permItemId).or("permitem", "=", "").or(QFilter.of("permitem is null")));
        }
        Map<K, List<String>> result = Maps.newHashMap();
        // Each row is one rule, with its owner id aliased as owner and the rule's condition JSON
        // aliased as rule.
        for (DynamicObject rule : new HRBaseServiceHelper(entityNumber).queryOriginalCollection(owner + ".id as owner,datarule.rule as rule",
                new QFilter[]{filter})) {
            String condition = rule.getString("rule");
            // Blank conditions are dropped, so an owner whose rules are all blank gets no key in
            // the result.
            if (condition != null && !condition.trim().isEmpty()) {
                // The cast is unchecked: the key is whatever object the query returns for the
                // owner id.
                result.computeIfAbsent((K) rule.get("owner"), key -> Lists.newArrayList()).add(condition);
            }
        }
        return result;
    }

    /** Per owner, its groups that hold values of the dimensions asked for, keeping only those values. */
    @SuppressWarnings("unchecked")
    private static <K> Map<K, List<DimValueGroup>> queryDimValGroups(String entityNumber, String owner, Set<K> ownerIds,
                                                                    Long funcId, Set<Long> dimIds) {
        // Each row read from the table is one group, and each of its entries holds one dimension
        // value.
        Map<K, List<DimValueGroup>> result = Maps.newHashMap();
        // query (not queryOriginalCollection) returns one object per group, so the entries stay
        // together under "entry" instead of being flattened into rows.
        for (DynamicObject grp : new HRBaseServiceHelper(entityNumber).query(owner + "," + GROUP_FIELDS,
                new QFilter[]{new QFilter(owner, "in", ownerIds).and("bucafunc", "=", funcId)})) {
            Map<Long, List<DimValue>> dimValuesMap = Maps.newHashMap();
            for (DynamicObject dimVal : grp.getDynamicObjectCollection("entry")) {
                // Example: entries on dimensions 1, 2, 2 with dimIds {2} give one map key, 2,
                // holding two values; the entry on dimension 1 is skipped.
                long dimId = dimVal.getLong("dimension.id");
                if (!dimIds.contains(dimId)) {
                    continue;
                }
                // Each entry becomes a DimValue built from its all flag, value, the two
                // contains-sub flags and classify id; the last argument is always false here.
                DimValue dimValue = new DimValue(dimVal.getBoolean("isall"), dimVal.getString("dimval"), dimVal.getBoolean("containssub"),
                        dimVal.getBoolean("admincontainssub"), dimVal.getLong("otclassify.id"), false);
                dimValue.setValType(dimVal.getString("valtype"));
                dimValue.setDynaCondId(dimVal.getLong("dynacond.id"));
                dimValuesMap.computeIfAbsent(dimId, key -> Lists.newArrayList()).add(dimValue);
            }
            // A group left with no value of an asked dimension is not added, so an owner may be
            // missing from the result.
            if (!dimValuesMap.isEmpty()) {
                DimValueGroup group = new DimValueGroup();
                group.setDimValuesMap(dimValuesMap);
                // Groups are listed per owner id in row order.
                result.computeIfAbsent((K) grp.get(owner + ".id"), key -> Lists.newArrayList()).add(group);
            }
        }
        return result;
    }
}
