/*
 * Builds data-permission QFilters for a user: one for list queries on an entity and one for
 * basedata fields selected on a parent entity, where null means no restriction. Both builders load
 * the user's role relations, get a rule filter and a dimension filter for each relation, and pass
 * them to mergeRuleAndDimQFilter. That method joins each relation's two filters with AND and joins
 * all relations with OR. The remaining methods read flags and structure project ids from
 * customParam. convertCustomParamStructProjectType must run before
 * getStructProjectIdsFromCustomParam, because the latter casts values to List<Long> and a JSON
 * string left in place would fail where the list is used.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRDataPermServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.UserRoleInfo;
import kd.hr.hrcs.common.util.LoggerStrUtil;

public class PermCheckService {

    private static final Log LOGGER = LogFactory.getLog(PermCheckService.class);

    /**
     * @see MatchDataRuleByScriptService#getDataRuleScript 逻辑同步
     * 组装成QFilter方式
     */
    public static QFilter assembleUserPermQFilter(Long userId, String appId, String entityNumber, String permItemId, Map<String, Object> customParam) {
        //角色信息
        List<UserRoleInfo> userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId, entityNumber, permItemId);
        // No roles gives null, which callers take as no restriction.
        if (CollectionUtils.isEmpty(userRoleInfoList)) {
            LOGGER.info("HRDataPermService assembleUserPermQFilter roleList is empty,return all.");
            return null;
        }

        //构建维度过滤值
        Map<Long, QFilter> dimQFilterMap = PermDimDataCheckService.assembleUserDimValueQFilter(userId, appId, entityNumber, userRoleInfoList, customParam);

        //customParam指定忽略数据规则时，不构建实体数据规则过滤条件
        Map<Long, QFilter> ruleQFilterMap = null;
        // customParam is read here, so it must not be null, and this value must be a String or the
        // cast throws. Only the exact text "true" skips data rules; a missing key compares as
        // unequal.
        String ignoreDataRulePerm = (String) customParam.get("hr_dataperm_ignoreDataRulePerm");
        if (Objects.equals(ignoreDataRulePerm,"true")) {
            // An empty map makes every rule filter null in the merge, so each relation is then
            // limited by its dimension filter alone.
            ruleQFilterMap = Maps.newHashMapWithExpectedSize(0);
        } else {
            //构建实体数据规则控制过滤条件
            ruleQFilterMap = HRDataPermServiceHelper.assembleUserEntryDataRuleQFilter(userId, appId, entityNumber, permItemId, userRoleInfoList);
        }

        return mergeRuleAndDimQFilter(userRoleInfoList, entityNumber, ruleQFilterMap, dimQFilterMap);
    }

    private static QFilter mergeRuleAndDimQFilter(List<UserRoleInfo> userRoleInfoList, String entityNumber,
                                                  Map<Long, QFilter> ruleQFilterMap, Map<Long, QFilter> dimQFilterMap) {
        QFilter resultFilter = null;

        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            Long relatId = userRoleInfo.getRelatId();
            // An empty map, or a relation missing from it, gives null for that part.
            QFilter ruleQFilter = CollectionUtils.isEmpty(ruleQFilterMap) ? null : ruleQFilterMap.get(relatId);
            QFilter dimQFilter = CollectionUtils.isEmpty(dimQFilterMap) ? null : dimQFilterMap.get(relatId);
            QFilter singleRelateFilter = HRPermCommonUtil.qFilterAnd(ruleQFilter, dimQFilter);
            // Relations are joined with OR, so one relation with neither filter lets the user see
            // everything, and null is returned at once. For example, relation A with a filter and
            // relation B with none give null.
            if (singleRelateFilter == null) {
                // 任何一个为空就返回全部（此处为不限制）
                return null;
            } else {
                // Each relation's filter is added to the running result with OR.
                resultFilter = HRPermCommonUtil.qFilterOr(resultFilter, singleRelateFilter);
            }
        }

        LOGGER.info("HRDataPermService mergeRuleAndDimQFilter resultFilter:{}", LoggerStrUtil.qFilterToString(resultFilter));
        return resultFilter;
    }

    /**
     * 组装基础资料的过滤
     * @param userId
     * @param appId
     * @param parentEntityNumber
     * @param propEntityNumber
     * @param propKey              仅维度管控时使用，实体字段名
     * @param propFullKey          仅维度管控时使用，实体字段名带父级字段（针对分录）
     * @param permItemId
     * @param customParam
     * @return
     */
    public static QFilter assembleUserPermFilter4BdProp(Long userId, String appId, String parentEntityNumber, String propEntityNumber,
                                                        String propKey, String propFullKey, String permItemId, Map<String, Object> customParam) {
        //角色信息
        List<UserRoleInfo> userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId, parentEntityNumber, permItemId);
        if (CollectionUtils.isEmpty(userRoleInfoList)) {
            LOGGER.info("HRDataPermService assembleUserPermFilter4BdProp roleList is empty,return null.");
            return null;
        }


        //构建实体数据规则控制依赖FilterColumn
        Map<Long, QFilter> dataRuleFilterMap = HRDataPermServiceHelper.assembleUserBaseDataDataRuleQFilter(userId, appId, parentEntityNumber,
                propEntityNumber, propKey, permItemId);

        //构建维度对联动型基础资料的过滤
        Map<Long, QFilter> dimValueFilter = PermDimDataCheckService.assembleUserF7DimValueQFilter(userId, appId, parentEntityNumber, propKey,
                propFullKey, userRoleInfoList, permItemId, customParam);


        // Merged the same way as list filters, so any relation with neither filter leaves the
        // field unfiltered.
        QFilter resultFilter = mergeRuleAndDimQFilter(userRoleInfoList, parentEntityNumber, dataRuleFilterMap, dimValueFilter);
        LOGGER.info("HRDataPermService assembleUserPermFilter4BdProp resultFilter {}", LoggerStrUtil.qFilterToString(resultFilter));
        return resultFilter;
    }


    /**
     * 判断customParam是否有all数据
     */
    public static boolean isCustomParamHasAll(Map<String, Object> customParam) {
        // A missing key means false; a present value must be a String, and only the exact text
        // "true" gives true.
        if (customParam.get("hr_dataperm_hasall") == null) {
            return false;
        }
        String hasAllStr = (String) customParam.get("hr_dataperm_hasall");
        if (HRStringUtils.equals(hasAllStr, "true")) {
            return true;
        }
        return false;
    }

    /**
     * 此方法作用是，当数据权限组件传入架构项目id参数时，构造的list中对象为string， 而我们使用时，则是long集合，所以需要做次转换。
     */
    public static void convertCustomParamStructProjectType(Map<String, Object> customParam) {
        // An empty map has nothing to convert.
        if(CollectionUtils.isEmpty(customParam)){
            return;
        }
        for(Map.Entry<String, Object> entry:customParam.entrySet()){
            String key = entry.getKey();
            // Matches the general key and the per-field keys that begin with it, such as
            // "hr_dataperm_structprojectid_prop_" followed by a property key.
            if(!key.startsWith("hr_dataperm_structprojectid")){
                continue;
            }
            Object dataPermStructProjectIdObj = entry.getValue();
            // Only String values are converted. Values already converted into lists are left
            // alone, so calling this twice does no harm.
            if(dataPermStructProjectIdObj instanceof String){
                String dataPermStructProjectIdStr = (String)dataPermStructProjectIdObj;
                // Each element is parsed through its text form, so strings and numbers both become
                // Long; for example, the JSON ["1",2] becomes [1, 2]. An element that is not a
                // number makes parseLong throw.
                List<Long> dataPermStructProjectIds = SerializationUtils.fromJsonString(dataPermStructProjectIdStr, List.class);
                List<Long> longList = Lists.newArrayListWithExpectedSize(dataPermStructProjectIds.size());
                for (Object structId : dataPermStructProjectIds) {
                    longList.add(Long.parseLong(structId.toString()));
                }
                // setValue replaces the value in place without changing the map's structure, so
                // iterating over the entries continues normally.
                entry.setValue(longList);
            }
        }
    }

    public static List<Long> getStructProjectIdsFromCustomParam(Map<String, Object> customParam, String propkey) {
		// The per-field key takes precedence over the general key; the value is cast without a
		// check, so it must already be a List of Long.
		String structProjectIdKey = "hr_dataperm_structprojectid_prop_" + propkey;
		if (customParam.containsKey(structProjectIdKey)) {
			return (List<Long>) customParam.get(structProjectIdKey);
		} else if (customParam.containsKey("hr_dataperm_structprojectid")) {
			return (List<Long>) customParam.get("hr_dataperm_structprojectid");
		}
		// Null when neither key is present.
		return null;
	}

	public static boolean containDynaCondNotNull(List<DimValue> dimValues) {
		if(CollectionUtils.isEmpty(dimValues)){
			return false;
		}
		for(DimValue dimValue:dimValues){
			// True as soon as any dimension value equals the tag; a null or empty list gives
			// false.
			if(HRStringUtils.equals(dimValue.getDimVal(), "DYNACOND_DIMVAL_NOTNULL_TAG")){
				return true;
			}
		}
		return false;

	}
}
