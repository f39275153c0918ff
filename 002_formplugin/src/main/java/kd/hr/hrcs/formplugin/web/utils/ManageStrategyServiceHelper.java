/*
 * Works out which management-strategy type codes, held as strings, an organization may choose.
 * getStrategyTypes always offers "3" and "7". It adds "0" and "5" for any org other than the root
 * HR org. It adds "1" or "2" when getCanInheritedOrgWithSelf finds a group or company above the
 * parent. It adds "4" when the org's HR bindings cover the needed business types.
 * getProjStrategyTypes returns a fixed list for project organizations.
 */
package kd.hr.hrcs.formplugin.web.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hrcs.bussiness.service.StrategyServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.HRBUExtServiceHelper;
import kd.hr.hrcs.bussiness.strategy.InitStrategyServiceHelper;

/**
 * @Description 处理管理模式使用的类
 */
public class ManageStrategyServiceHelper {
    private static final Log LOG = LogFactory.getLog(ManageStrategyServiceHelper.class);

    /**
     * 逐级向上查找所能继承的单位类型，公司和集团，包含自己
     */
    public static Map<String, DynamicObject> getCanInheritedOrgWithSelf(Long orgId) {
        // Both keys are always present; a value is null when no company or group is found for the
        // org.
        Map<String, DynamicObject> result = new HashMap<>();
        DynamicObject company = StrategyServiceHelper.getOnlyCompanyByAdminOrgId(orgId, true);
        DynamicObject group = StrategyServiceHelper.getCompanyByAdminOrgId(orgId, true);
        LOG.info("getCanInheritedOrgWithSelf() orgId:{}, company:{},group:{}",
                orgId,
                company == null ? null : company.getLong("id"),
                group == null ? null : group.getLong("id"));
        // 继承公司、集团的自由管理模式
        result.put("2", company);
        result.put("1", group);
        return result;
    }

    /**
     * 项目组织可用的策略类型
     */
    public static List<String> getProjStrategyTypes() {
        // Returns a new list each call, holding "3", "1", "2", "4" in that order.
        List<String> strategyTypes = Lists.newArrayListWithCapacity(3);
        strategyTypes.add("3");
        strategyTypes.add("1");
        strategyTypes.add("2");
        strategyTypes.add("4");
        return strategyTypes;
    }


    /**
     * @Description 普通行政组织可选的管理模式：
     * 非根HR组织可选0、5；上级关联了集团、公司则可选1、2；
     * 组织已绑定所需的业务类型则可选4
     */
    public static List<String> getStrategyTypes(DynamicObject org, Long orgForm, Long businessObjectId, Long businessTypeId) {
        List<String> strategyTypes = new ArrayList<>();
        strategyTypes.add("3");
        strategyTypes.add("7");
        Long orgId = org.getLong("id");
        if (orgId != HRBUExtServiceHelper.getRootHROrg().getLong("id")) {
            strategyTypes.add("0");
            strategyTypes.add("5");
        }
        //没有上级再也不逐级向上找了
        DynamicObject parent = (DynamicObject) org.get("parent");
        if (parent != null) {
            // The lookup starts at the parent, so the org's own company or group role is not
            // counted.
            Map<String, DynamicObject> map = getCanInheritedOrgWithSelf(parent.getLong("id"));
            LOG.info("======= getStrategyTypes() map:{},org:{},orgTypeNumber:{}", map, orgId);
            if (map.get("1") != null) {
                strategyTypes.add("1");
            }
            if (map.get("2") != null) {
                strategyTypes.add("2");
            }
        }
        // Maps each business type id to the HR org ids bound for this org.
        Map<Long, List<Long>> bussType2HROrgMap = HRBUExtServiceHelper.getHROrgByIds(Lists.newArrayList(org.getLong("id")));
        LOG.info("ManageStrategyServiceHelper.getStrategyTypes(),bussType2HROrgMap-key:{}", bussType2HROrgMap.keySet()); //当前构建官员可选的人员类型都已经在一个单位下绑定了否
        boolean flag;
        // A non-zero business type needs only that one type bound. With zero, every real business
        // type for the org form and business object must be bound; if none are returned, allMatch
        // on the empty array is true and "4" is still added.
        if (0L != businessTypeId) {
            flag = bussType2HROrgMap.containsKey(businessTypeId);
        } else {
            DynamicObject[] allBusinessTypeReal = InitStrategyServiceHelper.getAllBusinessTypeReal(orgForm, new Long[]{businessObjectId});
            flag = Arrays.stream(allBusinessTypeReal).allMatch(dy -> bussType2HROrgMap.containsKey(dy.getLong("bussinesstype.id")));
        }
        if (flag) {
            strategyTypes.add("4");
        }
        LOG.info("getStrategyTypes() result:{}", strategyTypes);
        return strategyTypes;
    }

}
