/*
 * Looks up permission-dimension data through HRBaseServiceHelper queries on the dimension,
 * role-dimension and org-permission-config entities, plus one in-memory collection of dimension
 * ids. The methods are independent except getRoleDimAdminOrgProp. It first resolves the admin-org
 * dimension id, then queries role-dimension records and passes them to assembleEntryProps, which
 * builds the role-to-property-key map.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.RoleRuleInfo;

/**
 * 管理范围权限服务
 */
@ExcludeFromJacocoGeneratedReport
public class HRPermDimServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(HRPermDimServiceHelper.class);

    /**
     * 获取管理组织维度ID
     */
    public static Long getAdminOrgDimId() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dimension");
        // Takes the first dimension flagged isadminorg; the method returns null when none exists.
        DynamicObject dyno = helper.queryOriginalOne("id", new QFilter("isadminorg", "=", "1"));
        if (dyno == null) {
            return null;
        }
        return dyno.getLong("id");
    }

    /**
     * 根据维度编号获取对应维度ID
     */
    public static Long getDimensionIdByNumber(String dimensionNumber) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dimension");
        // Returns null when no dimension has this number; enabled state is not checked here.
        DynamicObject dyno = helper.queryOriginalOne("id", new QFilter("number", "=", dimensionNumber));
        if (dyno == null) {
            return null;
        }
        return dyno.getLong("id");
    }

    /**
     * 查询权限组命中的管理组织维度字段
     */
    public static Map<String, Set<String>> getRoleDimAdminOrgProp(Set<String> roles, String appId,
        String entityNum) {
        Map<String, Set<String>> result = Maps.newHashMapWithExpectedSize(0);
        if (CollectionUtils.isEmpty(roles)) {
            return result;
        }
        Long dimId = getAdminOrgDimId();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_roledimension");
        DynamicObject[] relatDynoArr = helper.query("role,entry.propkey,entry.entitytype,entry.app",
            new QFilter[] {new QFilter("entry.entitytype", "=", entityNum),
                new QFilter("entry.app.id", "=", appId), new QFilter("role", "in", roles),
                new QFilter("dimension", "=", dimId)});
        // The loop rechecks each entry's entity type and app, so only entries of this entity and
        // app add property keys to the result.
        assembleEntryProps(appId, entityNum, result, relatDynoArr);
        return result;
    }

    /**
     * 收集信息
     * 
     * @param appId 应用ID
     * @param entityNum 实体标识
     * @param rolePropsMap 权限组命中的管理组织维度字段结果
     * @param relatDynoArr 关联的多维度权限组明细
     */
    private static void assembleEntryProps(String appId, String entityNum,
        Map<String, Set<String>> rolePropsMap, DynamicObject[] relatDynoArr) {

        for (DynamicObject relatDyno : relatDynoArr) {
            DynamicObjectCollection entryColl = relatDyno.getDynamicObjectCollection("entry");
            String roleId = relatDyno.getString("role.id");
            for (DynamicObject entryDyno : entryColl) {
                if (HRStringUtils.equals(entityNum, entryDyno.getString("entitytype.number"))
                        && HRStringUtils.equals(appId, entryDyno.getString("app.id"))) {
                    // A linked set per role keeps property keys in first-seen order and stores
                    // each key once, even when several records or entries repeat it.
                    Set<String> propSet =
                        rolePropsMap.computeIfAbsent(roleId, key -> Sets.newLinkedHashSetWithExpectedSize(16));
                    propSet.add(entryDyno.getString("propkey"));
                }
            }
        }
    }

    /**
     * 根据编号查询启用的维度类型ID，不存在时返回0
     */
    public static Long getDimTypeId(String dimTypeNumber) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dimension");
        // Only enabled dimensions match. A miss yields 0L, not null as in getDimensionIdByNumber,
        // so callers must test for 0.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        enableFilter.and(new QFilter("number","=",dimTypeNumber));
        DynamicObject dyno = helper.queryOriginalOne("id", enableFilter);
        return Optional.ofNullable(dyno).map(el -> el.getLong("id")).orElse(0L);
    }

    /**
     * 获取本实体所有授权组织数据类型配置
     * 
     * @param entityNum 实体标识
     */
    public static DynamicObjectCollection getEntityPermTypeConfig(String entityNum) {

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_orgpermconfig");
        QFilter qFilter = new QFilter("entitytype", "=", entityNum);
        return helper.queryOriginalCollection("id,entitytype,propkey,orgpermtype", new QFilter[] {qFilter});
    }

    /**
     * 收集权限组规则中涉及的所有维度ID
     */
    public static Set<Long> collectEntityDimIds(Map<String, List<RoleRuleInfo>> roleDimPropRelat) {

        // A set, so a dimension used by several roles or rules is listed once.
        Set<Long> dimIds = Sets.newHashSetWithExpectedSize(16);
        for (List<RoleRuleInfo> roleDimInfos : roleDimPropRelat.values()) {
            for (RoleRuleInfo info : roleDimInfos) {
                dimIds.add(info.getDimensionId());
            }
        }
        return dimIds;
    }

}
