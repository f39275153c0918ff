/*
 * Builds the per-person row data for a permission scheme's custom parameters. Rows of the source's
 * paramentry whose type is custom are grouped by app number, service class and method, so each
 * distinct service is called once, using the first row of its group for its settings. Each call's
 * result list is collected. The lists are then combined by Cartesian product, and each combination
 * is merged into one map. Failed calls and empty results drop out instead of emptying the product.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 权限方案 自定义行数据服务
 */
public class PermDiyDataService {

    private static final Log LOGGER = LogFactory.getLog(PermDiyDataService.class);

    /**
     * @param dataSource 行数据来源
     * @param personId   人员Id
     * @param employeeId 雇员Id
     * @return 各服务数据按笛卡尔积合并后的行数据
     */
    public List<Map<String, Object>> getDiyData(DynamicObject dataSource, Long personId, Long employeeId) {
        LOGGER.info("PermDiyDataService_personId:{},employeeId:{}", personId, employeeId);
        // 获取参数分录
        DynamicObjectCollection paramEntry = dataSource.getDynamicObjectCollection("paramentry");
        // 筛选出类型为自定义的数据，并按照应用.服务类.方法 分组
        Map<String, List<DynamicObject>> mServiceGroup = paramEntry.stream()
                .filter(row -> HRStringUtils.equals("custom", row.getString("type")))
                .collect(Collectors.groupingBy(entry -> entry.getString("mserviceapp.number") + "." + entry.getString("mserviceclass") + "." + entry.getString("mservicemethod")));
        // 每个服务返回的数据集合，之后做笛卡尔积
        List<List<Map<String, Object>>> allData = Lists.newArrayListWithExpectedSize(mServiceGroup.size());
        // groupingBy builds a HashMap, so services are visited in no fixed order. That order
        // decides which value survives when two services return the same key in the merge below.
        Iterator<Map.Entry<String, List<DynamicObject>>> iterator = mServiceGroup.entrySet().iterator();
        // 遍历分类后的自定义查询服务和方法，组装参数并获取数据
        while (iterator.hasNext()) {
            Map.Entry<String, List<DynamicObject>> entry = iterator.next();
            List<DynamicObject> value = entry.getValue();
            // A group is never empty, so the first row always exists. Its app number, class and
            // method equal the group key.
            DynamicObject first = value.get(0);
            // 微服务云
            String cloudNum = first.getString("mserviceapp.bizcloud.number").toLowerCase(Locale.ROOT);
            // 获取应用ID
            String appNum = first.getString("mserviceapp.number");
            // 获取服务实现类
            String service = first.getString("mserviceclass");
            // 获取服务方法
            String method = first.getString("mservicemethod");
            String isvNum = first.getString("mserviceapp.isv");

            List<Map<String, Object>> queryDataList;
            try {
                // kingdee的使用invokeBizService调用，否则使用invokeService
                if ("kingdee".equals(isvNum)) {
                    // 雇员任职服务按雇员Id调用，返回单条数据
                    if ("IHRPIEmployeeService".equals(service) && "getEmpentrel".equals(method)) {
                        // This call takes employeeId instead of personId and returns a single map.
                        // The map is wrapped in a list so it joins the product like the list
                        // results; a null or empty map leaves the list empty.
                        Map<String, Object> data = (Map<String, Object>) HRMServiceHelper.invokeHRMPService(appNum, service, method, new Object[]{employeeId});
                        queryDataList = Lists.newArrayListWithExpectedSize(1);
                        if (!CollectionUtils.isEmpty(data)) {
                            queryDataList.add(data);
                        }
                    } else {
                        queryDataList = (List<Map<String, Object>>) HRMServiceHelper.invokeBizService(cloudNum, appNum, service, method, new Object[]{personId});
                    }
                } else {
                    queryDataList = (List<Map<String, Object>>) HRMServiceHelper.invokeService(cloudNum, appNum, service, method, new Object[]{personId});
                }
            } catch (Exception exception) {
                LOGGER.error("PermDiyDataService_invoke_error,service:{},method:{},msg:{}", service, method, exception.getMessage());
                // A failing service is logged and skipped, so the remaining services still produce
                // rows instead of the whole call failing.
                continue;
            }
            // Only non-empty results join the product, because one empty list would make the whole
            // Cartesian product empty.
            if (!CollectionUtils.isEmpty(queryDataList)) {
                allData.add(queryDataList);
            }
            LOGGER.info("PermDiyDataService_service:{},method:{},results:{}", service, method, queryDataList);
        }

        // 各服务数据的笛卡尔积
        List<List<Map<String, Object>>> cartesianList = Lists.cartesianProduct(allData);
        // Example: service A returns 2 rows and B returns 3, giving 6 combinations, each merged
        // into one row. With no results at all, Guava yields one empty combination, which the
        // check below drops, so the method returns an empty list.
        List<Map<String, Object>> personDataList = Lists.newArrayListWithExpectedSize(cartesianList.size());
        // 把笛卡尔积的每一组数据合并为一行数据
        for (List<Map<String, Object>> cartesian : cartesianList) {
            if (!CollectionUtils.isEmpty(cartesian)) {
                Map<String, Object> rowDataMap = Maps.newHashMapWithExpectedSize(cartesian.size());
                for (Map<String, Object> map : cartesian) {
                    // Maps are merged in visit order, so a key returned by two services keeps the
                    // later service's value.
                    rowDataMap.putAll(map);
                }
                personDataList.add(rowDataMap);
            }
        }
        return personDataList;
    }
}
