/*
 * Builds a user's data-permission rule as a script string for one entity and permission item,
 * where a null result means the user may see all rows. The entity is first screened out when it
 * has no table alias, is a dynamic form or report, or is on the ignore list, or when the user has
 * no roles. Otherwise the rule script and the dimension script of each user-role relation are
 * joined with AND, and the results for all relations are joined with OR. Any relation with no
 * script at all ends the work early with null.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.cache.HREntityIgnorePermServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.helper.DataRuleScriptServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.check.helper.DynamicFormHelper;
import kd.hr.hrcs.common.model.UserRoleInfo;
import kd.hr.hrcs.common.utils.DataRuleScriptUtil;

public class MatchDataRuleByScriptService {

    private static final Log LOGGER = LogFactory.getLog(MatchDataRuleByScriptService.class);

    /**
     * @see PermCheckService#assembleUserPermQFilter
     * 逻辑同步
     *
     */
    public static String getDataRuleScript(Long userId, String appId, String entityNumber, String permItemId, Map<String, Object> customParam) {
        // Without a database table alias the entity has no table for a script to filter, so null
        // (no restriction) is returned.
        String tableNameInDB = EntityMetadataCache.getDataEntityType(entityNumber).getAlias();
        if (HRStringUtils.isEmpty(tableNameInDB)) {
            LOGGER.info("HRDataPermService getDataRuleScript tableNameInDB is null,return null. entity={},appId={}", entityNumber, appId);
            return null;
        }

        //动态表单或报表不做数据规则过滤
        if(DynamicFormHelper.isDynamicFormOrReport(entityNumber)) {
            LOGGER.info("HRDataPermService getDataRuleScript isDynamicFormOrReport return null. entity={},appId={}", entityNumber, appId);
            return null;
        }

        //特殊业务实体单独忽略
        if(HREntityIgnorePermServiceHelperWithCache.isIgnoreEntityDataRuleWithCache(entityNumber)) {
            LOGGER.info("HRDataPermService getDataRuleScript ignore entity={},appId={}", entityNumber, appId);
            return null;
        }

        /**
         * 角色信息
         * userRole=null时，查询不到用户下的角色，此时显示全部
         */
        List<UserRoleInfo> userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId, entityNumber, permItemId);
        if (CollectionUtils.isEmpty(userRoleInfoList)) {
            LOGGER.info("HRDataPermService getDataRuleScript roleList is empty,return all.");
            return null;
        }

        //构建实体数据规则控制过滤条件,key：角色关联id  数值：实体数据规则过滤条件
        Map<Long, String> ruleScriptMap = DataRuleScriptServiceHelper.assembleUserEntryDataRuleScript(appId, entityNumber, permItemId, userRoleInfoList);

        //构建维度过滤值，key：角色关联id 数值：维度过滤条件
        Map<Long, String> dimScriptMap = DataRuleScriptServiceHelper.assembleUserDimValueScript(userId, appId, entityNumber, userRoleInfoList, customParam);

        // Collects the OR of all relation scripts; it stays null until the first relation with a
        // script is seen.
        String resultScript = null;
        for (UserRoleInfo roleInfo : userRoleInfoList) {
            Long relatId = roleInfo.getRelatId();
            // An empty map, or a relation missing from it, gives null for that part, so the
            // relation is then limited by the other part alone.
            String ruleScript = CollectionUtils.isEmpty(ruleScriptMap) ? null : ruleScriptMap.get(relatId);
            String dimScript = CollectionUtils.isEmpty(dimScriptMap) ? null : dimScriptMap.get(relatId);
            String singleRelatScript = DataRuleScriptUtil.scriptAnd(ruleScript, dimScript);
            // Relations are joined with OR, so one relation that yields no script already lets the
            // user see everything; the loop returns at once without checking the rest. For
            // example, relation A giving "a" and relation B giving null makes the whole result
            // null.
            if (singleRelatScript == null) {
                // 任何一个为空就返回全部（此处为不限制）
                LOGGER.info("HRDataPermService getDataRuleScript singleRelatScript is empty,roleId:{},return all.", roleInfo.getRoleId());
                return null;
            } else {
                // The first script is used as it is and each later one is joined to the result
                // with scriptOr; for relations giving "a" and then "b", the result is
                // scriptOr("a", "b").
                if (HRStringUtils.isEmpty(resultScript)) {
                    resultScript = singleRelatScript;
                } else {
                    resultScript = DataRuleScriptUtil.scriptOr(resultScript, singleRelatScript);
                }
            }
        }
        return resultScript;
    }


}
