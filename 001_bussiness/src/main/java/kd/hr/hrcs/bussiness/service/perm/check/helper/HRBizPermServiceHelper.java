/*
 * Works out what HR data a user may reach: admin-org id lists, the ids selectable in an F7 field
 * under data rules, one OR-combined data-rule filter over all the user's roles, and the permitted
 * values of one permission dimension. The dimension path fetches the user's role bindings from
 * cache and checks that every role relates to the dimension. getEntityDimValueByRelation then
 * loads role and user-role value groups and resolves their dynamic conditions.
 * assembleSingleRelateDimValue picks, per binding, an intersection, the user's own values or the
 * role's values. unionDimGrpValue merges these into a map keyed by dimension value, which callers
 * reduce to "all", "none" or an explicit id set. DimValue objects are changed in place while
 * merging.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.model.DimValueResultWithSub;
import kd.hr.hbp.common.model.DimValueSubInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.DimService;
import kd.hr.hrcs.bussiness.service.perm.check.PermCheckService;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DataRangeServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.dyna.DynaCondConverter;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.DimValueGroup;
import kd.hr.hrcs.common.model.RoleRuleInfo;
import kd.hr.hrcs.common.model.UserRoleInfo;

import org.apache.commons.lang3.tuple.Pair;

/**
 * All members are static and stateless apart from the logger, so callers need no setup or call
 * order.
 */
public class HRBizPermServiceHelper {
    private static Log LOGGER = LogFactory.getLog(HRBizPermServiceHelper.class);

    /**
     * 获取具体指标名
     * @param propFullKey
     * @return
     */
    private static String getRealPropName(String propFullKey) {
        // Returns the last dot-separated segment, so "org.parent.name" gives "name" and a key with
        // no dot comes back unchanged. split takes a regex, hence the escaped dot; trailing empty
        // parts are dropped, so "org.name." also gives "name".
        if (!propFullKey.contains(".")) {
            return propFullKey;
        }
        String[] propKeyArr = propFullKey.split("\\.");
        return propKeyArr[propKeyArr.length -1];
    }

    /**
     * 获取多级字段对应的实体编码
     */
    private static String getPropTargetEntityNumber(String parentEntityNumber, String propFullKey) {
        // Only multi-level keys point at another entity, so a single-level key yields null and
        // only dotted keys are resolved through EntityPropParser.
        if (!propFullKey.contains(".")) {
            return null;
        }
        return EntityPropParser.getPropTargetEntityNumber(parentEntityNumber, propFullKey);
    }

    /**
     * 根据过滤条件获取行政组织id
     *
     * @param qFilter
     * @return
     */
    public static List<Long> getAdminOrgsByQFilter(QFilter qFilter, Boolean isEnabled) {
        QFilter[] filters;
        // isEnabled is unboxed here, so callers must pass a non-null Boolean.
        if (isEnabled) {
            // Extra condition that keeps only organisations whose enable field is "1"; both
            // filters go into one array and must all match.
            QFilter enableFilter = new QFilter("enable", "=", "1");
            filters = new QFilter[]{qFilter, enableFilter};
        } else {
            filters = new QFilter[]{qFilter};
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorghr");
        // getAllAdminOrgs passes a null qFilter, so this array can hold a null element beside the
        // enable filter. Only the id column is read, and each row becomes one Long in the returned
        // list.
        DynamicObject[] allOrg = helper.queryOriginalArray("id", filters);
        List<Long> orgList = Lists.newArrayListWithExpectedSize(allOrg.length);
        for (DynamicObject dyno : allOrg) {
            orgList.add(dyno.getLong("id"));
        }
        return orgList;
    }

    /**
     * 获取全部的行政组织
     *
     * @return
     */
    public static List<Long> getAllAdminOrgs(Boolean isEnabled) {
        // No business condition, so the result depends only on the enable flag.
        return getAdminOrgsByQFilter(null, isEnabled);
    }

    /**
     * 获取F7有权限的范围，即传入实体，grid表单上的字段值 ，获取当前用户在数据规则所限制的范围
     *
     * @param userId      用户id
     * @param appId       应用id
     * @param entityNumber      用户实体
     * @param permItemId  操作id
     * @param propKey     实体上指标key。
     * @return 有权限的id集合
     */
    public static List<Object> getAuthorizedF7Range(long userId, String appId, String entityNumber, String permItemId,
                                                           String propKey){
        //结果恒定返回id属性
        List<Object> resultPkList = Lists.newArrayListWithExpectedSize(16);
        // The grid field's data-rule key and the entity behind the F7 are both derived from the
        // host entity plus propKey.
        String dataRuleKey = EntityPropParser.getDataRuleFieldKey(entityNumber, propKey);//grid对应的数据规则字段标识
        String propEntityNumber = EntityPropParser.getPropTargetEntityNumber(entityNumber, propKey);//F7对应的实体编码
        // When propKey does not lead to another entity there is no F7 range to compute, and an
        // empty list is returned rather than null.
        if (HRStringUtils.isEmpty(propEntityNumber)){
            return resultPkList;
        }
        Map<String,Object> customParam =Maps.newHashMapWithExpectedSize(16);
        // customParam tells the permission service that this filter is for an F7 lookup, and which
        // entity the lookup targets.
        customParam.put("permMserviceSourceKey", "f7");
        customParam.put("propEntityNumberKey",propEntityNumber);
        // The filter is built against the F7 target entity and then run on that entity. The
        // returned ids are therefore rows of propEntityNumber, not of entityNumber.
        QFilter dataRuleForBdPropQFilter = PermCheckService.assembleUserPermFilter4BdProp(userId, appId,
                entityNumber, propEntityNumber, dataRuleKey, propKey, permItemId, customParam);
        HRBaseServiceHelper helper = new HRBaseServiceHelper(propEntityNumber);
        // Ids are kept as the raw objects the query returns, which is why the list is typed
        // List<Object>.
        DynamicObject[] f7RangeArr = helper.queryOriginalArray("id", new QFilter[]{dataRuleForBdPropQFilter});
        for(DynamicObject dyno:f7RangeArr){
            resultPkList.add(dyno.get("id"));
        }
        return resultPkList;
    }

    /**
     * Rule data for all roles and all user-role bindings is fetched once up front.
     * getSingleUserRoleDataRuleQFilter then builds one filter per binding from those shared maps.
     */
    public static QFilter assembleUserEntryDataRuleQFilter(Long userId, String appId, String entityNum, String permItemId) {
        // 查询获取用户角色信息
        List<UserRoleInfo> userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId, entityNum, permItemId);
        //角色id列表
        Set<String> roleIdList = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        //角色数据规则维度列表
        Map<String, List<String>> roleDataRuleMap = DataRangeServiceHelperWithCache.queryRoleDataRuleWithCache(roleIdList, appId, entityNum, permItemId);

        //用户角色关联id列表
        Set<Long> userRoleRelatIdList = userRoleInfoList.stream().map(UserRoleInfo::getRelatId).collect(Collectors.toSet());
        //获取用户角色数据规则维度列表
        Map<Long, List<String>> userDataRuleMap = DataRangeServiceHelperWithCache.queryUserDataRuleWithCache(userRoleRelatIdList, appId, entityNum, permItemId);

        // One filter per role binding is collected here before the filters are OR-combined.
        List<QFilter> dataRuleQFilterList = Lists.newArrayListWithCapacity(16);
        //遍历用户角色，来组装数据规则
        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            QFilter singleRoleQFilter = HRDataPermServiceHelper.getSingleUserRoleDataRuleQFilter(entityNum, userRoleInfo,
                    roleDataRuleMap, userDataRuleMap);
            // 没有配置数据规则，则返回空
            if (Objects.isNull(singleRoleQFilter)) {
                // A single binding with no filter makes the whole method return null, even when
                // other bindings produced filters. An empty binding list also ends in null,
                // because the OR loop below never runs.
                return null;
            }
            dataRuleQFilterList.add(singleRoleQFilter);
        }

        QFilter resultQFilter = null;
        for (QFilter qFilter : dataRuleQFilterList) {
            // The fold starts from null, so the first call gets a null left side; bindings with
            // filters A and B give A or B.
            resultQFilter = HRPermCommonUtil.qFilterOr(resultQFilter, qFilter);
        }
        return resultQFilter;
    }


    /**
     * 获取某一个维度的字段值 不考虑匹配规则
     * @param userId 用户id
     * @param appId  应用id
     * @param entityNumber 实体编码
     * @param permItemId  操作项号
     * @param dimId 维度id
     * @return 维度值集合
     */
    public static DimValueResult getEntityDimValue(Long userId, String appId, String entityNumber,String permItemId, Long dimId) {
        // 如果当前用户无角色，返回全部
        List<UserRoleInfo> userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId, entityNumber, permItemId);
        // With no role bindings the user is not limited on this dimension, so the result is "all"
        // (DimValueResult(true)).
        if(CollectionUtils.isEmpty(userRoleInfoList)){
            LOGGER.info("HRDataPermService getEntityDimValue roleList is empty,return all.");
            return new DimValueResult(true);
        }

        // Also "all" when any role has no rule on this dimension. The role-dimension relation map
        // and propKey are not needed for the value lookup, so nulls are passed on.
        if (!haveRoleDimPropRelat(userRoleInfoList, appId, entityNumber, dimId)){
            LOGGER.info("HRDataPermService getEntityDimValue roleDimPropRelat is empty,return all.");
            return new DimValueResult(true);
        }

        return getEntityDimValue(userId, userRoleInfoList, null, appId, entityNumber, null, dimId);

    }

    /**
     * Returns true only when the relation map is non-empty and every entry in it has at least one
     * RoleRuleInfo for dimId. It loops over the map's entries, not the requested role set, so a
     * role missing from the map is not checked. dimId must be non-null because equals is called on
     * it.
     */
    private static boolean haveRoleDimPropRelat(List<UserRoleInfo> userRoleInfoList, String appId, String entityNumber, Long dimId) {
        Set<String> roles = userRoleInfoList.stream().map(info -> info.getRoleId()).collect(Collectors.toSet());
        // funcId scopes the relation lookup to the check function of this app and entity; both
        // lookups go through the cached services.
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId,entityNumber);
        Map<String, List<RoleRuleInfo>> roleDimPropRelat = DimServiceWithCache.getRoleDimPropRelatWithCache(roles,
                appId, entityNumber, funcId, null);
        if (CollectionUtils.isEmpty(roleDimPropRelat)){
            return false;
        }
        boolean haveNoRelat = false;
        for (Map.Entry<String,List<RoleRuleInfo>> entry : roleDimPropRelat.entrySet()) {
            if (CollectionUtils.isEmpty(entry.getValue())){
                return false;
            }
            List<RoleRuleInfo> dimRelatList = entry.getValue().stream().filter(info -> dimId.equals(info.getDimensionId())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(dimRelatList)){
                return false;
            }
        }
        return true;
    }

    /**
     * 查询用户实体维度的值
     * @param userId
     * @param userRoleInfoList
     * @param roleDimPropRelat
     * @param appId
     * @param entityNumber
     * @param propKey
     * @param dimId
     * @return
     */
    public static DimValueResult getEntityDimValue(Long userId, List<UserRoleInfo> userRoleInfoList, Map<String, List<RoleRuleInfo>> roleDimPropRelat,
                                                   String appId, String entityNumber,String propKey, Long dimId) {
        // Per-binding values, keyed by relation id, are flattened into value2Obj. The method then
        // checks, in order: nothing at all, any "all" value, a not-null dynamic condition, and
        // finally the explicit values.
        Map<Long, List<DimValue>> entityDimValue = getEntityDimValueByRelation(userId, userRoleInfoList, roleDimPropRelat, appId, entityNumber, dimId);

        Map<String, DimValue> value2Obj = Maps.newHashMapWithExpectedSize(16);
        // 合并所有用户角色的维度值
        entityDimValue.values().forEach(dimValues1 -> unionDimGrpValue(value2Obj, dimValues1));
        // No value from any binding means no access on this dimension: all is false and there are
        // no ids.
        if (CollectionUtils.isEmpty(value2Obj)) {
            LOGGER.info("getEntityDimValue() result is empty.");
            return new DimValueResult(false);
        }

        List<DimValue> dimValues = new ArrayList<>(value2Obj.values());

        // 判断是否all
        if (dimValues.stream().anyMatch(DimValue::isAll)) {
            LOGGER.info("getEntityDimValue() match isAll.");
            return new DimValueResult(true);
        }

        // A not-null dynamic condition is expanded to every id of the dimension's entity. If the
        // dimension has no entity type, the code falls through and collects the explicit values
        // instead.
        if (PermCheckService.containDynaCondNotNull(dimValues)) {
            String dimEntityNumber = DimService.getDimEntityTypeById(dimId);
            LOGGER.info("getEntityDimValue() dimValues contain DYNACOND_DIMVAL_NOTNULL_TAG return all ids.dimId:{},dimEntityNumber:{}", dimId, dimEntityNumber);
            if (HRStringUtils.isNotEmpty(dimEntityNumber)) {
                HRBaseServiceHelper entityServiceHelper = new HRBaseServiceHelper(dimEntityNumber);
                // An empty filter array puts no condition on the query, so every row's id is read
                // and turned into a string.
                DynamicObjectCollection idDynaColl = entityServiceHelper.queryOriginalCollection("id", new QFilter[0]);
                Set<String> notNullIds = idDynaColl.stream().map(dyna -> dyna.get("id").toString()).collect(Collectors.toSet());
                return new DimValueResult(false, notNullIds);
            }
        }

        Set<String> result = Sets.newHashSetWithExpectedSize(16);
        value2Obj.values().forEach(dimValue -> {
            // Values flagged empty hold no real dimension value and are dropped. If only such
            // values exist, the result has all = false and an empty set, which is logged but still
            // returned.
            if (dimValue.isEmpty()) {
                return;
            }
            result.add(dimValue.getDimVal());
        });
        if (CollectionUtils.isEmpty(result)) {
            LOGGER.info("getEntityDimValue() doIntersect isEmpty.");
        }
        return new DimValueResult(false, result);
    }


    /**
     * 查询维度值及是否包含下级
     * @param userId
     * @param appId
     * @param entityNumber
     * @param permItemId
     * @param dimId
     * @return
     */
    public static DimValueResultWithSub getEntityDimValueWithSub(Long userId, String appId, String entityNumber,String permItemId, Long dimId) {
        // Follows the same decision order as the single-result getEntityDimValue, but keeps each
        // value's containsSub flag so callers can include subordinate records.
        DimValueResultWithSub result = new DimValueResultWithSub();

        // 如果当前用户无角色，返回全部
        List<UserRoleInfo> userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId, entityNumber, permItemId);
        if(CollectionUtils.isEmpty(userRoleInfoList)){
            LOGGER.info("HRDataPermService getEntityDimValueWithSub roleList is empty,return all.");
            return new DimValueResultWithSub(true);
        }

        if (!haveRoleDimPropRelat(userRoleInfoList, appId, entityNumber, dimId)){
            LOGGER.info("HRDataPermService getEntityDimValue getEntityDimValueWithSub is empty,return all.");
            return  new DimValueResultWithSub(true);
        }

        Map<Long, List<DimValue>> entityDimValue = getEntityDimValueByRelation(userId, userRoleInfoList, null,  appId, entityNumber, dimId);

        Map<String, DimValue> value2Obj = Maps.newHashMapWithExpectedSize(16);
        // 合并所有用户角色的维度值
        entityDimValue.values().forEach(dimValues1 -> unionDimGrpValue(value2Obj, dimValues1));
        if (CollectionUtils.isEmpty(value2Obj)) {
            LOGGER.info("HRDataPermService getEntityDimValueWithSub result is empty.");
            // No merged values: the result is marked not-all and its dimValues are left as
            // constructed.
            result.setAll(false);
            return result;
        }

        List<DimValue> dimValues = new ArrayList<>(value2Obj.values());

        // 判断是否all
        if (dimValues.stream().anyMatch(DimValue::isAll)) {
            LOGGER.info("HRDataPermService getEntityDimValueWithSub match all.");
            result.setAll(true);
            return result;
        }

        if (PermCheckService.containDynaCondNotNull(dimValues)) {
            String dimEntityNumber = DimService.getDimEntityTypeById(dimId);
            LOGGER.info("getEntityDimValue() dimValues contain DYNACOND_DIMVAL_NOTNULL_TAG return all ids.dimId:{},dimEntityNumber:{}", dimId, dimEntityNumber);
            if (HRStringUtils.isNotEmpty(dimEntityNumber)) {
                HRBaseServiceHelper entityServiceHelper = new HRBaseServiceHelper(dimEntityNumber);
                DynamicObjectCollection idDynaColl = entityServiceHelper.queryOriginalCollection("id", new QFilter[0]);
                // Ids expanded from a not-null dynamic condition never carry the
                // include-subordinates flag.
                Set<DimValueSubInfo> notNullIds = idDynaColl.stream().map(dyna -> new DimValueSubInfo(dyna.get("id").toString(), false)).collect(Collectors.toSet());
                result.setAll(false);
                result.setDimValues(notNullIds);
                return result;
            }

        }

        Set<DimValueSubInfo> subs = Sets.newHashSetWithExpectedSize(dimValues.size());
        dimValues.forEach(dimValue -> {
            if (dimValue.isEmpty()) {
                return;
            }

            // The containsSub flag here may already have been raised by unionDimGrpValue when two
            // roles gave the same value with different flags.
            DimValueSubInfo sub = new DimValueSubInfo();
            sub.setContainSub(dimValue.isContainsSub());
            sub.setValue(dimValue.getDimVal());
            subs.add(sub);
        });
        if (CollectionUtils.isEmpty(subs)) {
            LOGGER.info("HRDataPermService getEntityDimValueWithSub doIntersect isEmpty.");
        }


        // setAll(false) is set explicitly even though dimValues may be empty.
        result.setAll(false);
        result.setDimValues(subs);
        return result;

    }


    /**
     * 获取实体编码下的维度字段值集合
     * @param userRoleInfoList
     * @param appId
     * @param entityNumber
     * @param dimId            维度id
     * @return userId-DimValueResult
     */
    @ExcludeFromJacocoGeneratedReport
    public static Map<Long, DimValueResult> getEntityDimValue(Long userId, List<UserRoleInfo> userRoleInfoList,
                                                              String appId, String entityNumber, Long dimId) {

        //用户角色映射关系
        Map<Long, Long> userRelatMap = userRoleInfoList.stream().collect(Collectors.toMap(UserRoleInfo::getRelatId, UserRoleInfo::getUserId,(oldValue, newValue) -> oldValue));

        Map<Long, List<DimValue>> entityDimValue1 = getEntityDimValueByRelation(userId, userRoleInfoList, null,  appId, entityNumber, dimId);
        Map<Long, List<DimValue>> map = new HashMap<>();
        for (Map.Entry<Long, List<DimValue>> item : entityDimValue1.entrySet()) {
            // Every key of entityDimValue1 comes from the same binding list, so each lookup in
            // userRelatMap finds a user id. One user with two bindings ends up with both value
            // lists concatenated.
            map.computeIfAbsent(userRelatMap.get(item.getKey()), k-> new ArrayList<DimValue>()).addAll(item.getValue());
        }
        return map.entrySet().stream().map(item1 -> {
            Map<String, DimValue> value2Obj = Maps.newHashMapWithExpectedSize(16);
            // The user's whole concatenated list is merged into value2Obj, applying the same
            // all-absorbs and containsSub rules as in the single-user method.
            item1.getValue().forEach(dimValues1 -> unionDimGrpValue(value2Obj, item1.getValue()));
            if (CollectionUtils.isEmpty(value2Obj)) {
                LOGGER.info("getEntityDimValue() result is empty.");
                // Unlike the single-user method, an empty merge here falls back to the entity
                // control setting: a required dimension gives "all", and an optional one gives no
                // access.
                boolean isMust = isMust(entityNumber, dimId);
                if (isMust) {
                    return Pair.of(item1.getKey(), new DimValueResult(true));
                } else {
                    return Pair.of(item1.getKey(), new DimValueResult(false));
                }

            }

            List<DimValue> dimValues = new ArrayList<>(value2Obj.values());

            // 判断是否all
            if (dimValues.stream().anyMatch(DimValue::isAll)) {
                LOGGER.info("getEntityDimValue() match isAll.");
                return Pair.of(item1.getKey(), new DimValueResult(true));
            }

            Set<String> result = Sets.newHashSetWithExpectedSize(16);
            value2Obj.values().forEach(dimValue -> {
                if (dimValue.isEmpty()) {
                    return;
                }
                result.add(dimValue.getDimVal());
            });
            if (CollectionUtils.isEmpty(result)) {
                LOGGER.info("getEntityDimValue() doIntersect isEmpty.");
            }
            return Pair.of(item1.getKey(), new DimValueResult(false, result));
        }).collect(Collectors.toMap(Pair::getKey, Pair::getValue, (oldValue, newValue) -> oldValue));
    }

    /**
     * 获取实体维度关系数据（返回本角色 用户、角色的所有数据）
     * @param userId 用户id
     * @param userRoleInfoList 该用户下的用户角色列表
     * @param roleDimPropRelat 查询到的用户的用户角色所关联的角色字段维度集合，对于其他直接通过用户id查询的形式，为空即可
     * @param appId 应用id
     * @param entityNumber 实体编码
     * @param dimId 单个维度id
     * @return 实体维度关系数据
     */
    public static Map<Long, List<DimValue>> getEntityDimValueByRelation(Long userId, List<UserRoleInfo> userRoleInfoList, Map<String, List<RoleRuleInfo>> roleDimPropRelat,
                                                                        String appId, String entityNumber, Long dimId) {

        // Everything is fetched once for all bindings: funcId, role groups keyed by role id, and
        // user-role groups keyed by relation id, each limited to the single dimId.
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId,entityNumber);
        Set<String> roleIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> relationIds = Sets.newHashSetWithExpectedSize(userRoleInfoList.size());
        userRoleInfoList.forEach(userRole -> {
            roleIds.add(userRole.getRoleId());
            relationIds.add(userRole.getRelatId());
        });
        // 获取所有的角色 维度字段值规则组
        Map<String, List<DimValueGroup>> roleDimGroupMap = DataRangeServiceHelperWithCache.getRoleDimValGroupWithCache(roleIds, funcId, Collections.singleton(dimId));
        LOGGER.info("HRDataPermService getEntityDimValueByRelation dimId:{},roleDimGroupMap:{}", dimId, roleDimGroupMap);
        // 获取所有的用户角色 维度字段值规则组
        Map<Long, List<DimValueGroup>> userRoleDimGroupMap = DataRangeServiceHelperWithCache.getUserRoleDimValGroupWithCache(relationIds, funcId, Collections.singleton(dimId));
        LOGGER.info("HRDataPermService getEntityDimValueByRelation dimId:{},userRoleDimGroupMap:{}", dimId, userRoleDimGroupMap);
        // 获取实际的动态条件，转换动态条件获得维度值
        Map<Long, String> dimPropType = DimServiceWithCache.calCheckPropTypeWithCache(Sets.newHashSet(dimId));
        Map<Long, DynamicObject> dynaCondMap = DynaCondConverter.getDynaCondMap();
        // Dynamic conditions are resolved for this userId. The raw Map casts restore the key types
        // the later lookups by role id and relation id need.
        roleDimGroupMap = (Map) DynaCondConverter.groupDynaCondConvert(userId, roleDimGroupMap, dimPropType, dynaCondMap);
        userRoleDimGroupMap = (Map) DynaCondConverter.groupDynaCondConvert(userId, userRoleDimGroupMap, dimPropType, dynaCondMap);

        // The LinkedHashMap keeps binding order. A relation id that appears twice is overwritten
        // by its later binding.
        Map<Long, List<DimValue>> result = Maps.newLinkedHashMapWithExpectedSize(16);
        // 遍历用户角色
        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            List<DimValue> valueByRealtId = Lists.newArrayListWithExpectedSize(16);
            // 回填单个角色单动态维度值
            assembleSingleRelateDimValue(userRoleInfo, null, roleDimGroupMap.get(userRoleInfo.getRoleId()), userRoleDimGroupMap.get(userRoleInfo.getRelatId()), valueByRealtId, dimId);
            LOGGER.info("HRDataPermService getEntityDimValueByRelation inloop single role result: dimId:{}, userRoleInfo:{},valueByRealtId:{}", dimId, userRoleInfo, valueByRealtId);
            result.put(userRoleInfo.getRelatId(), valueByRealtId);
        }

        return result;
    }

    private static void assembleSingleRelateDimValue(UserRoleInfo userRoleInfo, List<RoleRuleInfo> roleDimInfos, List<DimValueGroup> roleDimGroupList, List<DimValueGroup> userRoleDimGroupList, List<DimValue> result, Long dimId) {
        // The binding's two flags choose one of three rules. Custom and intersect: user values AND
        // role values. Custom without intersect: user values only. Not custom: role values only.
        if (userRoleInfo.getCustomenable() && userRoleInfo.isDataIntersection()) {
            // ①用户自己定制，字段求交集，合并该角色下用户的用户角色字段维度组，以及角色对于此字段的维度组
            // 用户自己维度
            Map<String, DimValue> userValues = Maps.newHashMapWithExpectedSize(16);
            if (!CollectionUtils.isEmpty(userRoleDimGroupList)) {
                // 合并
                userRoleDimGroupList.forEach(userRoleDimGrp -> unionDimGrpValue(userValues, userRoleDimGrp.getDimValuesMap().get(dimId)));
            }

            // 角色维度
            Map<String, DimValue> roleValues = Maps.newHashMapWithExpectedSize(16);
            if (!CollectionUtils.isEmpty(roleDimGroupList)) {
                // 合并
                roleDimGroupList.forEach(roleDimGrp -> unionDimGrpValue(roleValues, roleDimGrp.getDimValuesMap().get(dimId)));
            } else {
                DimValue allDimValue = new DimValue();
                allDimValue.setAll(true);
                // A role with no groups places no limit, so it is modelled as one "all" value
                // under the null key. The intersection below then returns the user's own values.
                roleValues.put(null, allDimValue);
            }

            // 用户与角色维度求交集
            Set<DimValue> intersectValue = intersectUserAndRoleDimValue(userValues, new ArrayList<>(roleValues.values()));
            LOGGER.info("HRDataPermService assembleSingleRelateDimValue() GetRoleDimValue&&UserDimValue intersectValue:{},dimId:{},userRoleInfo:{}", intersectValue, dimId, userRoleInfo);
            result.addAll(intersectValue);
        } else if (userRoleInfo.getCustomenable() && !userRoleInfo.isDataIntersection()) {  // ②用户自己定制，字段求并集
            // 用户自己维度
            Map<String, DimValue> userValues = Maps.newHashMapWithExpectedSize(16);
            // Without user-role groups this binding adds no values, even though the role itself
            // may have some.
            if (!CollectionUtils.isEmpty(userRoleDimGroupList)) {
                // 合并
                userRoleDimGroupList.forEach(userRoleDimGrp -> unionDimGrpValue(userValues, userRoleDimGrp.getDimValuesMap().get(dimId)));
                LOGGER.info("HRDataPermService assembleSingleRelateDimValue() GetUserDimValue userValues:{},dimId:{},userRoleInfo:{}", userValues, dimId, userRoleInfo);
                result.addAll(userValues.values());
            }
        } else {  // ③用户不定制，状态下，求该角色的维度
            // 角色维度
            Map<String, DimValue> roleValues = Maps.newHashMapWithExpectedSize(16);
            // Without role groups the binding contributes nothing. getEntityDimValue may then see
            // an empty map and report no access.
            if (!CollectionUtils.isEmpty(roleDimGroupList)) {
                // 合并
                roleDimGroupList.forEach(roleDimGrp -> unionDimGrpValue(roleValues, roleDimGrp.getDimValuesMap().get(dimId)));
                LOGGER.info("HRDataPermService assembleSingleRelateDimValue() GetRoleDimValue roleValues:{},dimId:{},userRoleInfo:{}", roleValues, dimId, userRoleInfo);
                result.addAll(roleValues.values());
            }
        }
    }

    // 合并多组 角色-维度-值 至existValues
    private static void unionDimGrpValue(Map<String, DimValue> existValues, List<DimValue> newValues) {
        // 判断是否有all
        if (existValues.values().stream().anyMatch(DimValue::isAll) || newValues.stream().anyMatch(DimValue::isAll)) {
            existValues.clear();
            existValues.put(null, new DimValue(true));
            return;
        }

        for (DimValue newValue : newValues) {
            // Values are keyed by getDimVal, so a second occurrence of the same value does not add
            // a new entry and can only widen the stored entry.
            DimValue existValue = existValues.get(newValue.getDimVal());
            if (Objects.isNull(existValue)) {
                existValues.put(newValue.getDimVal(), newValue);
                continue;
            }

            // 不等 且 一方支持带出下级
            if (!existValue.equals(newValue) && (newValue.isContainsSub() || existValue.isContainsSub())) {
                existValue.setContainsSub(true);
            }
        }
    }


    /**
     * 用户角色维度值求交集过程
     * @param userValues
     * @param roleDimValues
     * @return
     */
    private static Set<DimValue> intersectUserAndRoleDimValue(Map<String, DimValue> userValues, List<DimValue> roleDimValues) {
        // An "all" side defers to the other side. Both all gives one "all" value, user-all gives
        // the role's values, role-all gives the user's values. Only when neither is "all" are
        // values matched one by one.
        Set<DimValue> result = Sets.newHashSetWithExpectedSize(16);
        boolean roleIsAll = roleDimValues.stream().anyMatch(DimValue::isAll);
        boolean userIsAll = userValues.values().stream().anyMatch(DimValue::isAll);
        if (userIsAll && roleIsAll) {
            result.add(new DimValue(true));
        } else if (userIsAll) {
            result.addAll(roleDimValues);
        } else if (roleIsAll) {
            result.addAll(userValues.values());
        } else {
            doIntersect(userValues, roleDimValues, result);
        }
        return result;
    }

    /**
     * Walks the role's values and keeps only those the user also has, matching by getDimVal. The
     * user's DimValue object is what gets added to the result.
     */
    private static void doIntersect(Map<String, DimValue> userValues, List<DimValue> roleDimValues, Set<DimValue> result) {
        for (DimValue roleDimValue : roleDimValues) {
            // 判断用户此角色动态字段是否存在
            String valueKey = roleDimValue.getDimVal();
            DimValue userValue = userValues.get(valueKey);
            if (Objects.isNull(userValue)) {
                continue;
            }

            // 如果两者不相等，且一方不带出下级，则不带出下级
            if (!userValue.equals(roleDimValue) && !(roleDimValue.isContainsSub() && userValue.isContainsSub())) {
                userValue.setContainsSub(false);
            }
            result.add(userValue);
        }

        if (CollectionUtils.isEmpty(result)) {
            // When nothing matches, a placeholder DimValue is added so the set is never empty
            // after this call.
            result.add(new DimValue(false, null, false, true));
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private static boolean isMust(String entityNumber, long dimId){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        DynamicObject item = serviceHelper.queryOriginalOne("entryentity.ismust",
                new QFilter[]{new QFilter("entitytype.id", "=", entityNumber),
                        new QFilter("entryentity.dimension.id", "=", dimId)});
        return Optional.ofNullable(item).map(it -> it.getBoolean("entryentity.ismust")).orElse(Boolean.FALSE);
    }
}
