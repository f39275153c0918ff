// Stand-in for the host's HR rule engine: checks of rule values and of the condition expression.
package kd.bos.ext.hr.ruleengine.utils;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;

public class RuleValidateUtil {

    protected RuleValidateUtil() {
    }

    protected static String trim(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * Adds a message when the value, or one of its comma-separated parts, is not a number. A value
     * of a rule condition ("ruleCondition") is named by its condition, any other by its row index.
     */
    protected static void validNumber(RuleValidateInfo info, String value, String type, int index, String name) {
        for (String part : value.split(",")) {
            try {
                new BigDecimal(part.trim());
            } catch (NumberFormatException e) {
                info.addMsg("ruleCondition".equals(type)
                        ? String.format(ResManager.loadKDString("条件%s的值必须是数字", "RuleValidateUtil_1", "bos-ext-hr"), name)
                        : String.format(ResManager.loadKDString("第%1$d行%2$s的值必须是数字", "RuleValidateUtil_2", "bos-ext-hr"), index + 1, name));
                return;
            }
        }
    }

    /**
     * Adds a message when the condition expression is missing or is not built from the names of
     * the conditions joined by "and" and "or", with balanced brackets.
     */
    protected static void validExpression(RuleConditionInfo ruleConditionInfo, RuleValidateInfo info) {
        String expression = trim(ruleConditionInfo.getConditionExpressStr());
        if (expression == null || expression.isEmpty()) {
            info.addMsg(ResManager.loadKDString("请配置条件表达式", "RuleValidateUtil_3", "bos-ext-hr"));
            return;
        }
        Set<String> names = new HashSet<>();
        for (ConditionInfo conditionInfo : ruleConditionInfo.getConditionList()) {
            names.add(conditionInfo.getName());
        }
        int depth = 0;
        boolean expectOperand = true;
        boolean valid = true;
        for (String token : expression.replace("(", " ( ").replace(")", " ) ").trim().split("\\s+")) {
            if (expectOperand && "(".equals(token)) {
                depth++;
            } else if (expectOperand) {
                valid &= names.contains(token);
                expectOperand = false;
            } else if (")".equals(token)) {
                valid &= --depth >= 0;
            } else {
                valid &= "and".equals(token) || "or".equals(token);
                expectOperand = true;
            }
        }
        if (!valid || expectOperand || depth != 0) {
            info.addMsg(ResManager.loadKDString("条件表达式不正确", "RuleValidateUtil_4", "bos-ext-hr"));
        }
    }

    /**
     * Checks a rule condition (JSON of RuleConditionInfo): numbers where the parameter type is a
     * number, and the expression. isDecision is not used by the stand-in.
     */
    public static RuleValidateInfo validCondition(String condition, boolean isDecision) {
        RuleValidateInfo info = new RuleValidateInfo();
        RuleConditionInfo ruleConditionInfo = com.alibaba.fastjson.JSON.parseObject(condition, RuleConditionInfo.class);
        if (ruleConditionInfo.getConditionList() != null) {
            for (ConditionInfo conditionInfo : ruleConditionInfo.getConditionList()) {
                if ("number".equals(conditionInfo.getParamType()) && conditionInfo.getValue() != null) {
                    validNumber(info, conditionInfo.getValue(), "ruleCondition", 0, conditionInfo.getName());
                }
            }
            validExpression(ruleConditionInfo, info);
        }
        return info;
    }
}
