/*
 * Decides whether a user may act on one record of an entity, given the record's field values, by
 * combining function permission with dimension-based data permission. hasDataPermByPropValues maps
 * the fields to the entity's controlled dimensions. It narrows the user's active role relations to
 * roles that hold the function permission and cover every such dimension, then loads the value
 * groups granted to each role and to each user-role relation. Dynamic conditions in those groups
 * are turned into fixed values before checkUserPerm tests them, with checkPerm and checkDimValue
 * comparing the record's values against granted ones and following structure paths when sub-levels
 * are included. Several steps answer true early when there is nothing to restrict on: no control
 * record, no bound field, no active relation, or no role with the function permission.
 */
package kd.hr.hrcs.bussiness.service.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kingdee.bos.qing.util.MapUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.perm.DimensionBean;
import kd.hr.hbp.common.model.perm.UserRoleRelateBean;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.dyna.DynaCondConverter;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRBuCaServiceHelper;
import kd.hr.hrcs.common.model.DimValue;

/**
 * Holds no per-call fields besides the logger; each step builds its own HRBaseServiceHelper for
 * the entity it reads.
 */
@ExcludeFromJacocoGeneratedReport
public class DataPermissionService {
    private static final Log LOGGER = LogFactory.getLog(DataPermissionService.class);

    /**
     * Returns false only when the function permission is missing or when every remaining role
     * fails the dimension checks; fieldValueMap is keyed by the entity's property keys, and its
     * values are the record's own values that granted dimension values are compared against.
     */
    public boolean hasDataPermByPropValues(long userId, String appId, String entityNumber, String permItemId, Map<String, Object> fieldValueMap) {
        // 功能
        boolean hasFuncPerm = PermissionServiceHelper.checkPermission(userId, appId, entityNumber, permItemId);
        if (!hasFuncPerm) {
            return false;
        }

        HRBaseServiceHelper entityCtrlHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        // An entity without an entity control record has no dimension, so its data is not restricted.
        DynamicObject entityCtrl = entityCtrlHelper.queryOne("entryentity.propkey,entryentity.dimension",
                new QFilter[]{new QFilter("entitytype", "=", entityNumber)
        });
        if (entityCtrl == null) {
            return true;
        }
        DynamicObjectCollection collection = entityCtrl.getDynamicObjectCollection("entryentity");
        // Keys are dimension ids and values are the record's value for the bound property; a
        // property absent from fieldValueMap leaves its dimension out, and two entries bound to
        // the same dimension overwrite each other, keeping the later one.
        Map<Long, Object> dimValueMap = new HashMap<>(fieldValueMap.size());
        for (DynamicObject row : collection) {
            String propKey = row.getString("propkey");
            if (fieldValueMap.containsKey(propKey)) {
                dimValueMap.put(row.getLong("dimension.id"), fieldValueMap.get(propKey));
            }
        }

        // None of the supplied fields is bound to a dimension, so nothing restricts the record.
        if (MapUtils.isEmpty(dimValueMap)) {
            return true;
        }

        // The result scopes the later role-dimension and dimension-group queries through their
        // bucafunc filter, and it becomes the structure view for hrbu comparisons.
        Long buId = Long.valueOf(HRBuCaServiceHelper.getBuCaFuncFromSpec(entityNumber, appId));
        HRBaseServiceHelper dimensionHelper = new HRBaseServiceHelper("hrcs_dimension");
        DynamicObject[] dimensions = dimensionHelper.query("id,datasource,entitytype,showtype,hrbu",
                new QFilter[]{
                        new QFilter("id", "in", dimValueMap.keySet())
                });
        Map<Long, DimensionBean> dimInfo = Maps.newHashMapWithExpectedSize(dimensions.length);
        for (DynamicObject dimension : dimensions) {
            long dimId = dimension.getLong("id");
            String dataSource = dimension.getString("datasource");
            String entity = dimension.getString("entitytype.id");
            String showType = dimension.getString("showtype");
            // Defaults are long keys and exact matching; only the branches below change them, so a
            // data source outside the three handled names keeps both.
            boolean isLongPrimaryKey = true;
            boolean canContainSub = false;
            // orgteam always allows sub-level matching, while hrbu and basedata allow it only when
            // shown as a tree.
            if (HRStringUtils.equals(dataSource, "orgteam")) {
                canContainSub = true;
            } else if (HRStringUtils.equals(dataSource, "hrbu")) {
                if (HRStringUtils.equals(showType, "tree")) {
                    canContainSub = true;
                }
            } else if (HRStringUtils.equals(dataSource, "basedata")) {
                if (HRStringUtils.equals(showType, "tree")) {
                    canContainSub = true;
                }
                // For basedata, the referenced entity's primary key type decides whether
                // checkDimValue parses granted values with Long.valueOf before looking them up by
                // id.
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entity);
                ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
                if (!(primaryKey instanceof LongProp)) {
                    isLongPrimaryKey = false;
                }
            }

            // Each bean carries the record's value for that dimension together with how it must be
            // matched.
            dimInfo.put(dimId, new DimensionBean(dimId, dimValueMap.get(dimId), dataSource, entity, showType, canContainSub, isLongPrimaryKey, buId, dimension.getLong("hrbu.id")));
        }

        // user permfile of user
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        HRBaseServiceHelper userRoleRelateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        // Relations whose permission file has permfileenable "0" are excluded.
        QFilter filter = new QFilter("user", "=", userId)
                .and("permfile.permfileenable", "!=", "0");
        // When validity time is enabled, only relations whose validity period covers the current
        // moment are counted; a missing start or end leaves that side open.
        if (enableValidateTime) {
            Date now = new Date();
            filter.and(new QFilter("validstart", "<=", now).or(QFilter.of("validstart is null")))
                    .and(new QFilter("validend", ">=", now).or(QFilter.of("validend is null")));
        }
        DynamicObjectCollection userRoleRelateColl = userRoleRelateHelper.queryOriginalCollection("id,role.id,customenable", new QFilter[]{filter});
        // A user with function permission but no active role relation is let through.
        if (userRoleRelateColl.size() <= 0) {
            return true;
        }
        Map<String, UserRoleRelateBean> userRoleMap = Maps.newHashMapWithExpectedSize(userRoleRelateColl.size());
        // A role reached through several relations keeps one bean whose custom-info map records
        // each relation id with its customenable flag, so checkUserPerm can try each relation
        // separately.
        for (DynamicObject row : userRoleRelateColl) {
            String roleId = row.getString("role.id");
            long userRoleRelateId = row.getLong("id");
            boolean customEnable = row.getBoolean("customenable");
            UserRoleRelateBean userRoleRelate = userRoleMap.computeIfAbsent(roleId, key -> new UserRoleRelateBean(roleId));
            Map<Long, Boolean> userRoleCustomInfo = userRoleRelate.getUserRoleCustomInfo();
            userRoleCustomInfo.put(userRoleRelateId, customEnable);
        }
        // remove roles without func perm
        Set<String> allUserRoleIds = Sets.newHashSet(userRoleMap.keySet());
        // The array order must match the app, entity type and permission item placeholders of the
        // SQL in hasPermRoles.
        Set<String> hasPermRoles = hasPermRoles(allUserRoleIds, new String[]{appId, entityNumber, permItemId});
        allUserRoleIds.removeAll(hasPermRoles);
        allUserRoleIds.forEach(userRoleMap::remove);
        // No related role holds the function permission in the role detail table, and the method
        // answers true here, not false.
        if (userRoleMap.size() <= 0) {
            return true;
        }

        // remove roles have not all dimensions
        Set<String> hasPermRoleIds = Sets.newHashSet(userRoleMap.keySet());
        // Roles lacking any of the record's dimensions are dropped; if none remain, userRoleMap
        // ends empty and checkUserPerm returns false.
        Set<String> roleIds = hasAllDimRoles(dimInfo.keySet(), hasPermRoleIds, buId);
        hasPermRoleIds.removeAll(roleIds);
        hasPermRoleIds.forEach(userRoleMap::remove);
        // Relation ids come from the original query rows, kept only for surviving roles, so every
        // relation of a kept role is included.
        List<Long> userRoleRelateIds = userRoleRelateColl.stream().filter(it -> roleIds.contains(it.getString("role.id"))).map(it -> it.getLong("id")).collect(Collectors.toList());
        // assemble role's property and isintersection
        HRBaseServiceHelper hrcsRoleHelper = new HRBaseServiceHelper("hrcs_role");
        DynamicObjectCollection roleColl = hrcsRoleHelper.queryOriginalCollection("id,property,isintersection", new QFilter[]{
                new QFilter("id", "in", roleIds)});
        // userRoleMap.get finds each role here because roleIds is a subset of the roles that
        // passed the function check, which are exactly the keys left in userRoleMap.
        for (DynamicObject role : roleColl) {
            String roleId = role.getString("id");
            UserRoleRelateBean userRoleRelateBean = userRoleMap.get(roleId);
            userRoleRelateBean.setProperty(role.getString("property"));
            userRoleRelateBean.setIsIntersection(role.getString("isintersection"));
        }

        // assemble role's DimValue ,user_permfile's DimValue
        Map<String, List<Map<Long, List<DimValue>>>> roleDimValueInfo = assembleRoleDimGrpInfo(roleIds, buId, dimValueMap);
        Map<Long, List<Map<Long, List<DimValue>>>> userRoleDimValueInfo = assembleUrDimGrpInfo(userRoleRelateIds, buId, dimValueMap);

        // dynamic condition
        Map<Long, String> dimPropType = DimServiceWithCache.calCheckPropTypeWithCache(dimInfo.keySet());
        Map<Long, DynamicObject> dynaCondMap = DynaCondConverter.getDynaCondMap();
        // dynaCondConvert edits and returns the same map it receives, so the cast restores the
        // original key type.
        roleDimValueInfo = (Map<String, List<Map<Long, List<DimValue>>>>) dynaCondConvert(userId, roleDimValueInfo, dimPropType, dynaCondMap);
        userRoleDimValueInfo = (Map<Long, List<Map<Long, List<DimValue>>>>) dynaCondConvert(userId, userRoleDimValueInfo, dimPropType, dynaCondMap);

        return checkUserPerm(roleDimValueInfo, userRoleDimValueInfo, dimInfo, userRoleMap);
    }

    /**
     * Rewrites every dimension's value list in place with values resolved for the user; null or
     * empty input is returned unchanged.
     */
    private Map<?, List<Map<Long, List<DimValue>>>> dynaCondConvert(Long userId, Map<?, List<Map<Long, List<DimValue>>>> dimValueInfo, Map<Long, String> dimPropType, Map<Long, DynamicObject> dynaCondMap) {
        if (CollectionUtils.isEmpty(dimValueInfo)) {
            return dimValueInfo;
        }
        for (Entry<?, List<Map<Long, List<DimValue>>>> entry : dimValueInfo.entrySet()) {
            List<Map<Long, List<DimValue>>> groupList = entry.getValue();
            for (Map<Long, List<DimValue>> dimValuesMap : groupList) {
                for (Entry<Long, List<DimValue>> dimValuesEntry : dimValuesMap.entrySet()) {
                    Long dimId = dimValuesEntry.getKey();
                    String propType = dimPropType.get(dimId);
                    List<DimValue> dimValues = dimValuesEntry.getValue();
                    // The returned list replaces the old one through setValue, which writes into
                    // the group map itself, so the caller's structure holds the resolved values.
                    List<DimValue> fixedDimValuesResult = DynaCondConverter.dimValues2Fixeds(userId, dimValues, propType, dynaCondMap);
                    dimValuesEntry.setValue(fixedDimValuesResult);
                }
            }
        }
        return dimValueInfo;
    }

    /**
     * Succeeds as soon as any single role grants access, since roles are independent alternatives.
     * For property "0" only the role's own groups count; otherwise each relation is tried, a
     * non-custom relation reuses the role's result, and a custom relation is judged by its own
     * groups, which also require the role's groups when isintersection is "1" or "2".
     */
    private boolean checkUserPerm(Map<String, List<Map<Long, List<DimValue>>>> roleDimValueInfo, Map<Long, List<Map<Long, List<DimValue>>>> userRoleDimValueInfo, Map<Long, DimensionBean> dimInfo, Map<String, UserRoleRelateBean> userRoleMap) {
        for (Entry<String, UserRoleRelateBean> userRoleRelateEntry : userRoleMap.entrySet()) {
            final String roleId = userRoleRelateEntry.getKey();
            UserRoleRelateBean userRoleRelateBean = userRoleRelateEntry.getValue();
            String property = userRoleRelateBean.getProperty();
            String isIntersection = userRoleRelateBean.getIsIntersection();
            Map<Long, Boolean> userRoleCustomInfo = userRoleRelateBean.getUserRoleCustomInfo();
            boolean isMatch = false;

            List<Map<Long, List<DimValue>>> roleDimValueMap = roleDimValueInfo.get(roleId);
            // A role with no groups, or only groups whose entries all fell outside the record's
            // dimensions, places no limit on the record.
            boolean roleNoDimValue = org.apache.commons.collections.CollectionUtils.isEmpty(roleDimValueMap);

            if (!HRStringUtils.equals(property, "0")) {
                // 非限定
                boolean roleDimEqual = roleNoDimValue || checkPerm(dimInfo, roleDimValueMap);
                // Example: the role groups fail, and a custom relation's groups match; with
                // isintersection "1" that relation is refused, and with any other value it is
                // accepted.
                boolean roleRef = HRStringUtils.equals(isIntersection, "1") || HRStringUtils.equals(isIntersection, "2");
                for (Entry<Long, Boolean> userRoleCustomEntry : userRoleCustomInfo.entrySet()) {
                    final Long userRoleRelateId = userRoleCustomEntry.getKey();
                    final Boolean userCustom = userRoleCustomEntry.getValue();
                    if (!userCustom) {
                        if (roleDimEqual) {
                            return true;
                        }
                    } else {
                        // 自定义
                        boolean userDimEqual;
                        List<Map<Long, List<DimValue>>> userRoleDimValue = userRoleDimValueInfo.get(userRoleRelateId);
                        // A custom relation with no groups of its own is unrestricted by itself,
                        // so under intersection it reduces to the role result.
                        if (org.apache.commons.collections.CollectionUtils.isEmpty(userRoleDimValue)) {
                            userDimEqual = true;
                        } else {
                            userDimEqual = checkPerm(dimInfo, userRoleDimValue);
                        }
                        if (roleRef) {
                            isMatch = roleDimEqual && userDimEqual;
                        } else {
                            isMatch = userDimEqual;
                        }
                    }
                    // Stops at the first matching relation; isMatch stays false after a non-custom
                    // relation that did not already return.
                    if (isMatch) {
                        break;
                    }
                }
            } else {
                // 限定
                if (roleNoDimValue || checkPerm(dimInfo, roleDimValueMap)) {
                    return true;
                }
            }

            if (isMatch) {
                return true;
            }
        }
        return false;
    }

    /**
     * 校验权限
     *
     * @param dimInfo     维度信息 key:id
     * @param dimValList  维度值
     * @return  是否匹配
     */
    private boolean checkPerm(Map<Long, DimensionBean> dimInfo, List<Map<Long, List<DimValue>>> dimValList) {
        // Groups are alternatives, dimensions inside a group must all match, and values of one
        // dimension are alternatives. Example: groups [{A:[x]}, {A:[y], B:[z]}] pass if A matches
        // x, or if A matches y and B matches z.
        for (Map<Long, List<DimValue>> dimValueBeanMap : dimValList) {
            boolean isMatch = true;
            for (Entry<Long, List<DimValue>> dimValueEntry : dimValueBeanMap.entrySet()) {
                Long dimId = dimValueEntry.getKey();
                List<DimValue> dimValueBeans = dimValueEntry.getValue();
                // The flag starts true, each non-all value overwrites it with its own check, and
                // the loop ends the first time the flag is true; a leading all value, or an empty
                // value list, therefore counts as a match.
                boolean isGroupMatch = true;
                for (DimValue dimValueBean : dimValueBeans) {
                    if (!dimValueBean.isAll()) {
                        isGroupMatch = checkDimValue(dimValueBean, dimInfo.get(dimId));
                    }
                    if (isGroupMatch) {
                        break;
                    }
                }
                // A failing dimension marks the group as failed, but the loop still runs through
                // the remaining dimensions before the group is judged.
                if (!isGroupMatch) {
                    isMatch = false;
                }
            }
            if (isMatch) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the record's value for one dimension with one granted value. Sub-level dimensions
     * resolve both to structure paths and compare those; other dimensions compare the granted
     * string with the record value's string form, so a record value 100L and a granted "100" are
     * equal.
     */
    private boolean checkDimValue(DimValue dimValueBean, DimensionBean dimension) {
        String dataSource = dimension.getDatasource();
        Object dimValueParam = dimension.getDimValue();
        String dimVal = dimValueBean.getDimVal();
        boolean adminContainsSub = dimValueBean.isAdminContainsSub();
        boolean containsSub = dimValueBean.isContainsSub();
        boolean longPrimaryKey = dimension.isLongPrimaryKey();
        if (dimension.isCanContainSub()) {
            // Both ids are looked up among current-version admin organisation structure records;
            // dimVal must parse as a long here, or Long.valueOf throws NumberFormatException.
            if (HRStringUtils.equals(dataSource, "orgteam")) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
                QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", true);
                DynamicObject otDyParam = serviceHelper.queryOriginalOne("structlongnumber", new QFilter("orgteam", "=", dimValueParam).and(isCurrentVersionFilter));
                DynamicObject otDy = serviceHelper.queryOriginalOne("structlongnumber", new QFilter("orgteam", "=", Long.valueOf(dimVal)).and(isCurrentVersionFilter));
                // A side without a structure record cannot be placed in the tree and is refused.
                if (null == otDyParam || null == otDy) {
                    return false;
                }
                String otDyParamLongNumber = otDyParam.getString("structlongnumber");
                String otDyLongNumber = otDy.getString("structlongnumber");
                if (containsSub) {
                    // Long numbers are hierarchical paths, so an equal path or a prefix ending at a
                    // path separator means the record lies at or below the granted node. For
                    // example, "01!02!05" starts with "01!02!", so it is inside "01!02" when
                    // sub-levels are included.
                    return HRStringUtils.equals(otDyParamLongNumber, otDyLongNumber)
                            || otDyParamLongNumber.startsWith(otDyLongNumber + "!");
                } else {
                    return HRStringUtils.equals(otDyParamLongNumber, otDyLongNumber);
                }
            } else if (HRStringUtils.equals(dataSource, "basedata")) {
                String entityType = dimension.getEntityType();
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityType);
                // The record's value is used as given, while the granted string is parsed to a
                // long only when the entity's primary key is a long property.
                DynamicObject dyParam = serviceHelper.queryOriginalOne("longnumber", new QFilter("id", "=", dimValueParam));
                DynamicObject dy = serviceHelper.queryOriginalOne("longnumber", new QFilter("id", "=", longPrimaryKey ? Long.valueOf(dimVal) : dimVal));
                if (null == dyParam || null == dy) {
                    return false;
                }
                String dyParamLongNumber = dyParam.getString("longnumber");
                String dyLongNumber = dy.getString("longnumber");
                if (containsSub) {
                    // Containment here is a plain prefix test of the record's longnumber against
                    // the granted one.
                    return dyParamLongNumber.startsWith(dyLongNumber);
                } else {
                    return HRStringUtils.equals(dyParamLongNumber, dyLongNumber);
                }
            } else if (HRStringUtils.equals(dataSource, "hrbu")) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_org_structure");
                // Both lookups are limited to the structure view whose id is buId.
                QFilter viewFilter = new QFilter("view", "=", dimension.getBuId());
                DynamicObject orgDyParam = serviceHelper.queryOriginalOne("longnumber", new QFilter("org", "=", dimValueParam).and(viewFilter));
                DynamicObject orgDy = serviceHelper.queryOriginalOne("longnumber", new QFilter("org", "=", longPrimaryKey ? Long.valueOf(dimVal) : dimVal).and(viewFilter));
                if (null == orgDyParam || null == orgDy) {
                    return false;
                }
                String orgDyParamLongNumber = orgDyParam.getString("longnumber");
                String orgDyLongNumber = orgDy.getString("longnumber");
                if (containsSub) {
                    return HRStringUtils.equals(orgDyParamLongNumber, orgDyLongNumber)
                            || orgDyParamLongNumber.startsWith(orgDyLongNumber + "!");
                } else {
                    return HRStringUtils.equals(orgDyParamLongNumber, orgDyLongNumber);
                }
            }
            // Reached only when the data source is none of the three handled above, and such a
            // value never matches.
            return false;
        } else {
            // String.valueOf turns a null record value into "null" instead of throwing.
            return HRStringUtils.equals(dimValueBean.getDimVal(), String.valueOf(dimValueParam));
        }
    }

    /**
     * Loads the dimension groups stored on each user-role relation for buId. The list for a
     * relation is created before its entries are filtered, so a relation whose groups hold only
     * other dimensions maps to an empty list, which checkUserPerm treats as no restriction of its
     * own.
     */
    private Map<Long, List<Map<Long, List<DimValue>>>> assembleUrDimGrpInfo(List<Long> userRoleRelateIds, long buId, Map<Long, Object> dimValueMap) {
        HRBaseServiceHelper userRoleDimGrpHelper = new HRBaseServiceHelper("hrcs_userroledimgrp");
        DynamicObject[] userDimGrps = userRoleDimGrpHelper.query(
                "userrolerelat,entry.dimension,entry.isall,entry.otclassify,entry.admincontainssub," +
                        "entry.containssub,entry.dimval,entry.valtype,entry.dynacond",
                new QFilter[] {
                        new QFilter("userrolerelat", "in", userRoleRelateIds)
                                .and("bucafunc", "=", Long.valueOf(buId))
                });
        Map<Long, List<Map<Long, List<DimValue>>>> userRoleDimValueInfo = Maps.newHashMapWithExpectedSize(userDimGrps.length);
        for (DynamicObject dimGrp : userDimGrps) {
            Long useRoleRelateId = dimGrp.getLong("userrolerelat.id");
            List<Map<Long, List<DimValue>>> dimValList =
                    userRoleDimValueInfo.computeIfAbsent(useRoleRelateId, key -> Lists.newArrayListWithExpectedSize(10));
            Map<Long, List<DimValue>> dimValueBeanMap = Maps.newHashMapWithExpectedSize(16);
            DynamicObjectCollection dimValColl = dimGrp.getDynamicObjectCollection("entry");
            for (DynamicObject dimVal : dimValColl) {
                long dimId = dimVal.getLong("dimension.id");
                // Entries for dimensions the record does not carry are skipped, and a group left
                // with none is not added.
                if (!dimValueMap.containsKey(dimId)) {
                    continue;
                }
                DimValue dimValueBean = new DimValue(dimVal.getBoolean("isall"), dimVal.getString("dimval"), dimVal.getBoolean("containssub"),
                        dimVal.getBoolean("admincontainssub"), Long.valueOf(dimVal.getLong("otclassify.id")), false);
                dimValueBean.setValType(dimVal.getString("valtype"));
                // The value type and dynamic condition id are kept so that dynaCondConvert can
                // resolve them before any check.
                dimValueBean.setDynaCondId(dimVal.getLong("dynacond.id"));
                dimValueBeanMap.computeIfAbsent(dimId, key -> Lists.newArrayListWithExpectedSize(10)).add(dimValueBean);
            }
            if (MapUtils.isNotEmpty(dimValueBeanMap)) {
                dimValList.add(dimValueBeanMap);
            }
        }
        return userRoleDimValueInfo;
    }

    /**
     * Same assembly as assembleUrDimGrpInfo, but keyed by role id and read from the roles' own
     * dimension groups for buId.
     */
    private Map<String, List<Map<Long, List<DimValue>>>> assembleRoleDimGrpInfo(Set<String> roleIds, long buId, Map<Long, Object> dimValueMap) {
        HRBaseServiceHelper roleDimGrpHelper = new HRBaseServiceHelper("hrcs_roledimgrp");
        DynamicObject[] dimGrps = roleDimGrpHelper.query("role,entry.dimension,entry.isall,entry.otclassify," +
                        "entry.admincontainssub,entry.containssub,entry.dimval,entry.valtype,entry.dynacond",
                new QFilter[] {
                        new QFilter("role", "in", roleIds).and("bucafunc", "=", Long.valueOf(buId))
                });
        Map<String, List<Map<Long, List<DimValue>>>> roleDimValueInfo = Maps.newHashMapWithExpectedSize(dimGrps.length);
        for (DynamicObject dimGrp : dimGrps) {
            String roleId = dimGrp.getString("role.id");
            List<Map<Long, List<DimValue>>> dimValList = roleDimValueInfo.computeIfAbsent(roleId, key -> Lists.newArrayListWithExpectedSize(10));
            Map<Long, List<DimValue>> dimValueBeanMap = Maps.newHashMapWithExpectedSize(16);
            DynamicObjectCollection dimValColl = dimGrp.getDynamicObjectCollection("entry");
            for (DynamicObject dimVal : dimValColl) {
                long dimId = dimVal.getLong("dimension.id");
                if (!dimValueMap.containsKey(dimId)) {
                    continue;
                }
                DimValue dimValueBean = new DimValue(dimVal.getBoolean("isall"), dimVal.getString("dimval"), dimVal.getBoolean("containssub"),
                        dimVal.getBoolean("admincontainssub"), Long.valueOf(dimVal.getLong("otclassify.id")), false);
                dimValueBean.setValType(dimVal.getString("valtype"));
                dimValueBean.setDynaCondId(dimVal.getLong("dynacond.id"));
                dimValueBeanMap.computeIfAbsent(dimId, key -> Lists.newArrayListWithExpectedSize(10)).add(dimValueBean);
            }

            if (MapUtils.isNotEmpty(dimValueBeanMap)) {
                dimValList.add(dimValueBeanMap);
            }
        }
        return roleDimValueInfo;
    }

    /**
     * Keeps roles whose dimension rows under buId include every dimension of the record. Example:
     * for record dimensions {1, 2}, a role with {1, 2, 3} stays, one with {1} goes, and a role
     * with no rows never enters the map and so is dropped.
     */
    private Set<String> hasAllDimRoles(Set<Long> dimIds, Set<String> hasPermRoles, long buId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_roledimension");
        DynamicObjectCollection collection = serviceHelper.queryOriginalCollection("role.id,dimension.id",
                new QFilter[]{
                        new QFilter("role", "in", hasPermRoles)
                                .and("bucafunc", "=", Long.valueOf(buId))
                }
        );
        Map<String, Set<Long>> roleDimMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dy : collection) {
            String roleId = dy.getString("role.id");
            long dimId = dy.getLong("dimension.id");
            roleDimMap.computeIfAbsent(roleId, key -> Sets.newHashSetWithExpectedSize(16)).add(dimId);
        }
        // removeIf on the key-set view removes entries from roleDimMap itself, and that view is
        // what the method returns.
        Set<String> roleIds = roleDimMap.keySet();
        roleIds.removeIf(it -> !roleDimMap.get(it).containsAll(dimIds));
        return roleIds;
    }

    /**
     * Returns the subset of userRoleIds that hold the given app, entity and permission item,
     * reading role permission details straight from the database.
     */
    private Set<String> hasPermRoles(Set<String> userRoleIds, String[] filterArgs) {
        DataSet rs = null;
        Set<String> roleIds = Sets.newHashSetWithExpectedSize(userRoleIds.size());
        try {
            // 不走缓存
            String roleIdStr = userRoleIds.stream().map(it -> "?").collect(Collectors.joining(","));
            List<Object> params = Lists.newArrayList(userRoleIds);
            params.addAll(Arrays.asList(filterArgs));
            String sql = "select froleid from t_perm_rolepermdetial where froleid in("+roleIdStr+")and fbizappid=? and fentitytypeid=? and fpermitemid=?";
            rs = DB.queryDataSet(this.getClass() + ".hasPermRoles", DBRoute.of("sys"), sql, params.toArray());
            while (rs.hasNext()) {
                Row next = rs.next();
                roleIds.add(next.getString("froleid"));
            }
        } catch (NullPointerException ex) {
            LOGGER.error(String.format(Locale.ROOT, "there is NullPointerException %s", ex.getMessage()), ex);
            throw ex;
        } finally {
            // The data set is closed on every exit, including when the exception is rethrown.
            if (rs != null) {
                rs.close();
            }
        }
        return roleIds;
    }
}
