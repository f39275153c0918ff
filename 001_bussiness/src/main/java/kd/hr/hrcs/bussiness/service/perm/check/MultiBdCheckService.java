/*
 * Finds which multi-basedata fields of an entity are controlled for a user, either by permission
 * dimensions or by data rules, across all of the user's roles. The entity's MulBasedataProp fields
 * are the start, and two copies of that set are narrowed on their own. One copy keeps only fields
 * that every role names as a dimension property; the other keeps only fields that every role
 * relation has a data rule on, using role rules, personal rules or both. The result is the union
 * of the two narrowed sets. The private helpers read role and personal data rules into sets of
 * property keys, keyed by role id and by relation id.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.common.constants.MethodSource;
import kd.hr.hrcs.common.model.RoleRuleInfo;
import kd.hr.hrcs.common.model.UserRoleInfo;

@ExcludeFromJacocoGeneratedReport
public class MultiBdCheckService {

    /**
     * 获取已设置维度或数据规则的多基础资料属性
     *
     * @param userId
     * @param appId
     * @param entityNumber
     * @return
     */
    public static Set<String> getMulBdPropKeysByHasSetDataRule(long userId, String appId, String entityNumber,
                                                               Map<String, Object> customParam) {
        // An entity with no multi-basedata fields returns its empty set right away, before any
        // role or rule query runs.
        Set<String> multiBdProps = getEntityMultiBdProps(entityNumber);
        if(CollectionUtils.isEmpty(multiBdProps)) {
            return multiBdProps;
        }

        // A copy is narrowed here so that multiBdProps stays whole and can seed the data-rule pass
        // below.
        Set<String> dimMultiBdProps = Sets.newHashSetWithExpectedSize(multiBdProps.size());
        multiBdProps.forEach(prop -> dimMultiBdProps.add(prop));
        /**
         * 角色信息
         */
        List<UserRoleInfo> userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId, entityNumber, null);
        if (CollectionUtils.isEmpty(userRoleInfoList)) {
            // A user with no roles gets an empty set, so no field counts as controlled.
            return Sets.newHashSetWithExpectedSize(16);
        }
        //特定的功能id取值
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNumber);
        Set<String> roleIds = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        Map<String, List<RoleRuleInfo>> roleDimPropRelat = DimServiceWithCache.getRoleDimPropRelatWithCache(roleIds, appId, entityNumber, funcId, null);
        //过滤人员和用户功能角色是否有配置维度
        PermDimDataCheckService.filterDimAuthRange(roleDimPropRelat, MethodSource.METHOD_F7.getCode());
        //遍历用户下所有角色，取维度属性的交集
        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            String roleId = userRoleInfo.getRoleId();

            // A field must be dimension-controlled under every role to stay, so a role with no
            // dimension properties empties the set. For example, role A with {org, dept} and role
            // B with {org} leave {org}, and a third role with none leaves {}.
            List<RoleRuleInfo> rolePropDims = roleDimPropRelat.get(roleId);
            if (CollectionUtils.isEmpty(rolePropDims)) {
                dimMultiBdProps.clear();
                break;
            }
            //取基础资料的propkey begin
            Set<String> props = rolePropDims.stream().map(rolePropDim -> splitBdPrefix(rolePropDim.getPropkey())).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(props)) {
                dimMultiBdProps.clear();
                break;
            }
            //取基础资料的propkey end
            dimMultiBdProps.retainAll(props);
            // Intersection can only shrink the set, so once it is empty the other roles need not
            // be checked.
            if (CollectionUtils.isEmpty(dimMultiBdProps)) {
                break;
            }
        }

        //过滤实体数据规则控制过滤条件中是否包含多基础资料
        Set<String> dataRuleMultiBdProps = Sets.newHashSetWithExpectedSize(multiBdProps.size());
        // A second, separate copy of the fields is narrowed by data rules.
        multiBdProps.forEach(prop -> dataRuleMultiBdProps.add(prop));
        Set<Long> relatIds = userRoleInfoList.stream().map(UserRoleInfo::getRelatId).collect(Collectors.toSet());

        // Both rule tables are read once for all roles and relations, and the loop below then only
        // reads from these maps.
        Map<String, Set<String>> roleBdPropMap = queryRoleBdDataRuleProp(roleIds, entityNumber);
        Map<Long, Set<String>> userBdPropMap = queryUserBdDataRuleProp(relatIds, entityNumber);
        //遍历用户下所有角色，逐个查询数据规则
        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            Set<String> props = Sets.newHashSetWithExpectedSize(multiBdProps.size());
            // Decides whose data rules apply. Personal rules intersected with role rules take the
            // role's props and the personal props. Personal rules that replace role rules use the
            // personal props alone. Otherwise the role's props are used.
            if (userRoleInfo.getCustomenable() && userRoleInfo.isDataIntersection()) {
                //个人数据规则 交集角色数据规则
                props.addAll(roleBdPropMap.getOrDefault(userRoleInfo.getRoleId(), Sets.newHashSetWithExpectedSize(0)));
                // In the intersection case, the relation's set is the union of role and personal
                // property keys.
                Set<String> userProps = userBdPropMap.getOrDefault(userRoleInfo.getRelatId(), Sets.newHashSetWithExpectedSize(0));
                props.addAll(userProps);
            } else if (userRoleInfo.getCustomenable() && !userRoleInfo.isDataIntersection()) {
                //个人数据规则 覆盖角色数据规则
                props = userBdPropMap.getOrDefault(userRoleInfo.getRelatId(), Sets.newHashSetWithExpectedSize(0));
            } else {
                //角色数据规则
                props = roleBdPropMap.getOrDefault(userRoleInfo.getRoleId(), Sets.newHashSetWithExpectedSize(0));
            }
            // An empty set here clears the data-rule result in the next step, as it does for a
            // relation with no data rules.
            if (props == null) {
                props = Sets.newHashSetWithExpectedSize(16);
            }
            // A field stays only if every relation has a data rule on it; for example, {org, dept}
            // and then {dept} leave {dept}.
            dataRuleMultiBdProps.retainAll(props);
            if (CollectionUtils.isEmpty(dataRuleMultiBdProps)) {
                break;
            }
        }

        // A field controlled by either route is returned; dimension fields {org} and data-rule
        // fields {dept} give {org, dept}.
        dimMultiBdProps.addAll(dataRuleMultiBdProps);
        return dimMultiBdProps;
    }

    /**
     * Collects the keys of all fields of the entity whose property is a MulBasedataProp.
     */
    private static Set<String> getEntityMultiBdProps(String entityNumber) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> fieldMap = entityType.getAllFields();
        Set<String> multiBdProps = Sets.newHashSetWithExpectedSize(16);
        for (Map.Entry<String, IDataEntityProperty> entry : fieldMap.entrySet()) {
            IDataEntityProperty property = entry.getValue();
            if (property instanceof MulBasedataProp) {
                multiBdProps.add(entry.getKey());
            }
        }
        return multiBdProps;
    }

    private static Map<String, Set<String>> queryRoleBdDataRuleProp(Set<String> roleIds, String entityNumber) {
        HRBaseServiceHelper helperForData = new HRBaseServiceHelper("hrcs_roledatarule");
        // Each basedata rule entry comes back as its own row, so a role with several entries has
        // several rows; grouping them into sets per role merges duplicate keys.
        DynamicObjectCollection bdDataRuleColl = helperForData.queryOriginalCollection("role.id,hrcs_rolebdruleentry.propkey",
                new QFilter[]{new QFilter("entitytype", "=", entityNumber),
                        new QFilter("role.id", "in", roleIds)});
        Map<String, Set<String>> roleBdPropMap = Maps.newHashMapWithExpectedSize(16);
        for(DynamicObject dyna : bdDataRuleColl) {
            String roleId = dyna.getString("role.id");
            Set<String> props = roleBdPropMap.get(roleId);
            if (props == null) {
                props = Sets.newHashSetWithExpectedSize(16);
                roleBdPropMap.put(roleId, props);
            }
            props.add(dyna.getString("hrcs_rolebdruleentry.propkey"));
        }
        return roleBdPropMap;
    }

    private static Map<Long, Set<String>> queryUserBdDataRuleProp(Set<Long> userRoleIdSet, String entityNumber) {
        HRBaseServiceHelper helperForData = new HRBaseServiceHelper("hrcs_userdatarule");
        // Same grouping as for role rules, but for personal rules, keyed by the user-role relation
        // id read from userrolerelate.id.
        DynamicObjectCollection bdDataRuleColl = helperForData.queryOriginalCollection("userrolerelate.id,bddataruleentry.propkey",
                new QFilter[]{new QFilter("entitytype", "=", entityNumber),
                        new QFilter("userrolerelate.id", "in", userRoleIdSet)});

        Map<Long, Set<String>> userBdPropMap = Maps.newHashMapWithExpectedSize(16);
        for(DynamicObject dyna : bdDataRuleColl) {
            Long relatId = dyna.getLong("userrolerelate.id");
            Set<String> props = userBdPropMap.get(relatId);
            if (props == null) {
                props = Sets.newHashSetWithExpectedSize(16);
                userBdPropMap.put(relatId, props);
            }
            props.add(dyna.getString("bddataruleentry.propkey"));
        }
        return userBdPropMap;
    }


    /**
     * Returns the text before the first dot, or the whole string when there is no dot; for
     * example, "dept.name" gives "dept". Null or empty input is returned unchanged.
     */
    private static String splitBdPrefix(String prop) {
        if (HRStringUtils.isEmpty(prop)) {
            return prop;
        }
        String[] arr = prop.split("\\.");
        return arr[0];
    }

}
