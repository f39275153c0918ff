/*
 * Dimension look-ups for the permission check are each wrapped in HRPermCacheMgr.getCacheToday
 * under the role-dimension cache type. The cache key is the method name plus its arguments, with
 * sets sorted. The check function comes from HRBuCaServiceHelper, and property types come from
 * DimService. Role-to-field relations are built here in two reads: the entity control's range per
 * field first, then the role dimension rows that each get that range.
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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.service.perm.check.DimService;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRBuCaServiceHelper;
import kd.hr.hrcs.common.model.RoleRuleInfo;

/**
 * Dimension look-ups of the permission check, cached for the day.
 */
public class DimServiceWithCache {

    /** The business-unit control function that governs the app's entity. */
    public static Long getCheckFuncIdWithCache(String appId, String entityNumber) {
        // The key holds both app and entity, so one entity used by two apps can map to different
        // functions.
        return HRPermCacheMgr.getCacheToday(HRPermCacheMgr.getType4RoleDim(), "getCheckFuncIdWithCache_" + appId + "_" + entityNumber,
                new TypeReference<Long>() { }, () -> Long.valueOf(HRBuCaServiceHelper.getBuCaFuncFromSpec(entityNumber, appId)));
    }

    /**
     * Ids are sorted in the key, so one set in any order maps to a single entry.
     */
    public static Map<Long, String> calCheckPropTypeWithCache(Set<Long> dimIds) {
        return HRPermCacheMgr.getCacheToday(HRPermCacheMgr.getType4RoleDim(), "calCheckPropTypeWithCache_" + new TreeSet<>(dimIds),
                new TypeReference<Map<Long, String>>() { }, () -> DimService.calCheckPropType(dimIds));
    }

    /**
     * Per role, the fields of the app's entity that the role limits by a dimension under the
     * function, with the range (authrange) the entity control gives each field; propKey, when
     * given, keeps only that field. A role that limits no field has an empty list.
     */
    public static Map<String, List<RoleRuleInfo>> getRoleDimPropRelatWithCache(Set<String> roleIds, String appId, String entityNumber,
                                                                              Long funcId, String propKey) {
        // A null propKey shows as "null" in the key, which separates it from results kept for a
        // named field.
        String cacheKey = "getRoleDimPropRelatWithCache_" + new TreeSet<>(roleIds) + "_" + appId + "_" + entityNumber + "_" + funcId + "_" + propKey;
        return HRPermCacheMgr.getCacheToday(HRPermCacheMgr.getType4RoleDim(), cacheKey, new TypeReference<Map<String, List<RoleRuleInfo>>>() { },
                () -> queryRoleDimPropRelat(roleIds, appId, entityNumber, funcId, propKey));
    }

    private static Map<String, List<RoleRuleInfo>> queryRoleDimPropRelat(Set<String> roleIds, String appId, String entityNumber,
                                                                        Long funcId, String propKey) {
        // The collection is flattened, giving one row per control entry. When a field key repeats,
        // the last row read sets its range.
        Map<String, String> authRanges = Maps.newHashMap();
        for (DynamicObject ctrl : new HRBaseServiceHelper("hrcs_entityctrl").queryOriginalCollection(
                "entryentity.propkey,entryentity.authrange", new QFilter[]{new QFilter("entitytype", "=", entityNumber)})) {
            authRanges.put(ctrl.getString("entryentity.propkey"), ctrl.getString("entryentity.authrange"));
        }
        // Rows must belong to one of the roles, the function, the entity and the app.
        QFilter filter = new QFilter("role", "in", roleIds).and("bucafunc", "=", funcId)
                .and("entry.entitytype", "=", entityNumber).and("entry.app", "=", appId);
        // An empty or null propKey adds no field condition, so every field the roles limit is
        // returned.
        if (HRStringUtils.isNotEmpty(propKey)) {
            filter.and("entry.propkey", "=", propKey);
        }
        Map<String, List<RoleRuleInfo>> result = Maps.newHashMap();
        // Each role asked for starts with an empty list, so roles without rows still appear;
        // computeIfAbsent below finds these lists.
        roleIds.forEach(roleId -> result.put(roleId, Lists.newArrayList()));
        for (DynamicObject relat : new HRBaseServiceHelper("hrcs_roledimension").queryOriginalCollection(
                "role.id,dimension.id,dimension.datasource,dimension.entitytype.number,entry.propkey", new QFilter[]{filter})) {
            RoleRuleInfo info = new RoleRuleInfo();
            String dimEntityNumber = relat.getString("dimension.entitytype.number");
            String relatPropKey = relat.getString("entry.propkey");
            info.setPropkey(relatPropKey);
            info.setDimensionId(relat.getLong("dimension.id"));
            info.setDimensionType(relat.getString("dimension.datasource"));
            info.setDimEntityNumber(dimEntityNumber);
            // The history model holds when the dimension's entity has a boid property. An empty
            // dimension entity number gives false without a metadata look-up.
            info.setHisModel(HRStringUtils.isNotEmpty(dimEntityNumber)
                    && EntityMetadataCache.getDataEntityType(dimEntityNumber).findProperty("boid") != null);
            info.setOrgFuncId(funcId);
            info.setEntityNum(entityNumber);
            // The range is null when the entity control has no entry for that field.
            info.setAuthRange(authRanges.get(relatPropKey));
            result.computeIfAbsent(relat.getString("role.id"), key -> Lists.newArrayList()).add(info);
        }
        return result;
    }
}
