/*
 * Checks rule-condition JSON for the permission side. validCondition deserializes the conditions
 * and adds a message for each missing parameter, operator or required value and for bad numbers,
 * then runs the inherited expression check, collecting everything in one RuleValidateInfo.
 * isNeedValue decides from the operator table of DynaAuthSchemeParamRuleService whether an
 * operator needs a value. isDecisionSetConditionEmpty reports whether a condition string has no
 * usable condition.
 */
package kd.hr.hrcs.bussiness.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.ext.hr.ruleengine.utils.RuleValidateUtil;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.dyna.DynaAuthSchemeParamRuleService;

/**
 * 权限侧规则校验工具
 */
public class PermRuleValidateUtil extends RuleValidateUtil {

    /**
     * 校验规则的条件。
     *
     * @return 错误信息
     */
    public static RuleValidateInfo validCondition(String conditionJson) {
        RuleValidateInfo info = new RuleValidateInfo();
        RuleConditionInfo ruleConditionInfo = SerializationUtils.fromJsonString(conditionJson, RuleConditionInfo.class);
        List<ConditionInfo> conditionList = ruleConditionInfo.getConditionList();
        for (ConditionInfo conditionInfo : conditionList){
            if (StringUtils.isEmpty(conditionInfo.getParam())) {
                info.addMsg(String.format(ResManager.loadKDString("请配置条件%s的参数", "PermRuleValidateUtil_1", "bos-ext-hr", new Object[0]),
                        conditionInfo.getName()));
            }
            String operators = conditionInfo.getOperators();
            if (StringUtils.isEmpty(operators)) {
                info.addMsg(String.format(ResManager.loadKDString("请配置条件%s的比较符", "PermRuleValidateUtil_2", "bos-ext-hr", new Object[0]),
                        conditionInfo.getName()));
            }
            // A value is required unless the operator's table entry has selecttype "0".
            if (isNeedValue(conditionInfo.getParamType(), operators)) {
                String value = trim(conditionInfo.getValue());
                if (StringUtils.isEmpty(value)) {
                    info.addMsg(String.format(ResManager.loadKDString("请配置条件%s的值", "PermRuleValidateUtil_4", "bos-ext-hr", new Object[0]),
                            conditionInfo.getName()));
                    // After a missing-value message the number check is skipped, but the parameter
                    // and operator messages for the same condition were already added.
                    continue;
                }
                if (ParamTypeEnum.NUMBER.getValue().equals(conditionInfo.getParamType())) {
                    validNumber(info, value, "ruleCondition", 0, conditionInfo.getName());
                }
            }
        }
        // The expression is checked even when condition messages already exist, so one call
        // reports all problems found.
        validExpression(ruleConditionInfo, info);
        return info;
    }

    /**
     * 判断给定操作符是否需要值
     *
     * @param opt
     *            操作符
     */
    private static boolean isNeedValue(String paramType, String opt) {
        // The first operator entry whose "value" equals opt decides the result. An unknown
        // parameter type, an unmatched operator or a null opt all return true, so a value is
        // required by default.
        Map<String, List<Map<String, String>>> optMaps = DynaAuthSchemeParamRuleService.getComparisonOperatorsMap();
        List<Map<String, String>> optList = optMaps.get(paramType);
        if (!CollectionUtils.isEmpty(optList)) {
            for (Map<String, String> optMap : optList) {
                if (opt != null && opt.equals(optMap.get("value"))) {
                    return !"0".equals(optMap.get("selecttype"));
                }
            }
        }
        return true;
    }

    /**
     * 是否为空决策集条件
     */
    public static boolean isDecisionSetConditionEmpty(String condition) {
        // Returns true for a null or empty string, an empty condition list, or a list in which no
        // condition has a parameter. Example: two conditions, both with empty parameters, gives
        // true.
        if (StringUtils.isEmpty(condition)) {
            return true;
        }
        RuleConditionInfo ruleConditionInfo = SerializationUtils.fromJsonString(condition, RuleConditionInfo.class);
        return ruleConditionInfo.getConditionList().isEmpty()
                || ruleConditionInfo.getConditionList().stream().noneMatch(info -> StringUtils.isNotEmpty(info.getParam()));
    }
}
