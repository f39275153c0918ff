/*
 * Replaces an admin-org permission check with a single QFilter on the org's long-number field
 * where possible, returning null whenever the optimization does not apply. It proceeds only when
 * the caller is "sys" and the configured or granted structure projects involve only
 * ADMIN_STRUCT_ID. A matching hrcs_orgoptimconfig record must also exist for the list or F7
 * source. Granted orgs without subordinates become an "in" filter on propKey. Orgs with
 * subordinates become equality or prefix filters on the configured long-number field, and all
 * parts are joined with or.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.DimValue;

@ExcludeFromJacocoGeneratedReport
public class OrgOptimLongNumberHelper {
    private static final Log LOGGER = LogFactory.getLog(OrgOptimLongNumberHelper.class);

    /**
     * The structure-project id the optimization is limited to; the eligibility checks, the value
     * filtering and the long-number lookup all compare against it.
     */
    private static Long ADMIN_STRUCT_ID=1010L;

    /**
     * 尝试将行政组织授权转换为按长编码过滤的条件，不满足优化条件时返回null
     * 优化的前提：
     * 1.系统调用
     * 2.配置或授权的结构方案只涉及行政组织
     * 3.优化配置在数据库存在
     * @param methodSource  f7/列表
     */
    public static QFilter optim2LongNumber(String entityNumber, String propKey,
        String propEntityNumber, String caller, String methodSource,
        Map<Long, Long> structProjectMap, List<DimValue> dimValues){

        if(!HRStringUtils.equals(caller,"sys")){
            return null;
        }
        LOGGER.info("OrgOptimLongNumberHelper entry entityNumber:{},propKey:{},propEntityNumber:{}",entityNumber,propKey,propEntityNumber);

        Set<Long> authorStructs = dimValues.stream().map(dimValue -> dimValue.getStructProjectId())
            .collect(Collectors.toSet());
        // Examples: config {1010} alone allows it whatever was granted. Config {1010, 2000} with
        // grants only in 1010 allows it. Config {1010, 2000} with grants in both does not. Empty
        // dimValues make isOnlyAuthorAdminStruct false.
        boolean isOnlyAuthorAdminStruct=authorStructs.size() ==1 && authorStructs.contains(ADMIN_STRUCT_ID);
        boolean isConfigAdminStruct=!CollectionUtils.isEmpty(structProjectMap) && structProjectMap.containsKey(ADMIN_STRUCT_ID);
        boolean isOnlyConfigAdminStruct = isConfigAdminStruct && structProjectMap.size() ==1;
        boolean canOptim=isOnlyConfigAdminStruct || (isOnlyAuthorAdminStruct &&isConfigAdminStruct);
        LOGGER.info("OrgOptimLongNumberHelper entityNumber:{},propKey:{}, canOptim:{}, "
            + "structProjectMap:{},isConfigAdminStruct:{},isOnlyConfigAdminStruct:{}; "
            + "authorStructs:{},isOnlyAuthorAdminStruct:{}. "
            ,entityNumber,propKey,canOptim
            ,structProjectMap,isConfigAdminStruct,isOnlyConfigAdminStruct
            , authorStructs, isOnlyAuthorAdminStruct);

        if(!canOptim){
           LOGGER.info("OrgOptimLongNumberHelper isOnlyAuthorAdminStruct:{},isOnlyConfigAdminStruct:{},unable to optim,return null. "
               ,isOnlyAuthorAdminStruct
               ,isOnlyConfigAdminStruct);
            return null;
        }

        HRBaseServiceHelper configHelper =
            new HRBaseServiceHelper("hrcs_orgoptimconfig");
        QFilter typeQfilter = new QFilter("optimtype","=",methodSource);
        // Only "list" (entity plus propKey) and "f7" (the referenced entity only) build filters
        // for the config lookup.
        QFilter[] qfilters = null;
        if(HRStringUtils.equals(methodSource,"list")) {
            QFilter entityQfilter = new QFilter("entitytype","=",entityNumber);
            QFilter propQfilter = new QFilter("propkey","=",propKey);
            qfilters = new QFilter[]{typeQfilter,entityQfilter,propQfilter};
        }else if(HRStringUtils.equals(methodSource,"f7")) {
            QFilter entityQfilter = new QFilter("entitytype","=",propEntityNumber);
            qfilters = new QFilter[]{typeQfilter,entityQfilter};
        }
        DynamicObject configDyna = configHelper.queryOriginalOne("longnumberprop", qfilters);
        if(configDyna==null){
            LOGGER.info("OrgOptimLongNumberHelper no optomconfig exist ,return null.");
            return null;
        }
        String longNumberProp = configDyna.getString("longnumberprop");
        // Only values under ADMIN_STRUCT_ID with a non-empty value are used. Each value must parse
        // as a long, or parseLong throws NumberFormatException.
        List<DimValue> adminOrgDimValues = dimValues.stream()
            .filter(dimValue -> Objects.equals(dimValue.getStructProjectId(),ADMIN_STRUCT_ID) && HRStringUtils.isNotEmpty(dimValue.getDimVal()))
            .collect(Collectors.toList());
        List<DimValue> containSubList = adminOrgDimValues.stream().filter(dimValue -> dimValue.isContainsSub())
            .collect(Collectors.toList());
        List<DimValue> noContainSubList = adminOrgDimValues.stream().filter(dimValue -> !dimValue.isContainsSub())
            .collect(Collectors.toList());
        Set<Long> noContainSubIdSet = noContainSubList.stream().map(dimValue -> Long.parseLong(dimValue.getDimVal()))
            .collect(Collectors.toSet());
        Set<Long> containSubIdSet = containSubList.stream().map(dimValue -> Long.parseLong(dimValue.getDimVal()))
            .collect(Collectors.toSet());
        QFilter resultQfilter=null;
        // Orgs granted without subordinates are matched directly by id on propKey.
        if(!CollectionUtils.isEmpty(noContainSubIdSet)) {
            resultQfilter = new QFilter(propKey, "in",noContainSubIdSet);
        }
        if(!CollectionUtils.isEmpty(containSubIdSet)) {
            // Orgs granted with subordinates are looked up by their current-version long number in
            // ADMIN_STRUCT_ID. The configured field then matches the org itself and, by a prefix
            // LIKE up to the "!" separator, its descendants. Example: "01" becomes "= 01 or like 01!%".
            HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorgstructure");
            DynamicObjectCollection longNumberDynColl = adminOrgHelper.queryOriginalCollection(
                "orgteam.id,structlongnumber", new QFilter[]{
                    new QFilter("orgteam.id", "in", containSubIdSet),
                    new QFilter("iscurrentversion","=","1"),
                    new QFilter("structproject.id","=", ADMIN_STRUCT_ID)});
            QFilter containSubQfilter = null;
            for (DynamicObject longNumberDyna : longNumberDynColl) {
                String longNumber = longNumberDyna.getString("structlongnumber");
                // An org without a current long number is logged and skipped, so it adds no filter
                // and its subtree is not granted through this path.
                if(HRStringUtils.isEmpty(longNumber)){
                    LOGGER.error("OrgOptimLongNumberHelper longNumberError. longnumber is null,id={} ",
                        longNumberDyna.getLong("orgteam.id"));
                    continue;
                }
                //包含下级
                QFilter subFilter = new QFilter(longNumberProp,"=",longNumber)
                    .or(new QFilter(longNumberProp,"like",longNumber+"!%"));
                // The first subtree filter becomes the base and later ones are chained onto it
                // with or.
                if(containSubQfilter==null){
                    containSubQfilter = subFilter;
                }else{
                    containSubQfilter.or(subFilter);
                }
            }
            // With no direct grants the subtree filter stands alone; otherwise the two are joined
            // with or.
            if(resultQfilter==null){
                resultQfilter=containSubQfilter;
            }else{
                resultQfilter.or(containSubQfilter);
            }


        }

        // Also null when no usable admin-org value remains after filtering.
        return resultQfilter;

    }


}
