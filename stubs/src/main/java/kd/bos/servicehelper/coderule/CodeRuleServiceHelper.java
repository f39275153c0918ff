// Stand-in for the host platform: numbers from code rules. No code rule is set up in the
// stand-in, so no number is given and the user types one.
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private CodeRuleServiceHelper() {
    }

    /** The next number of the entity's code rule for the data, or null when the entity has no code rule. */
    public static String readNumber(String entityNumber, DynamicObject data, String orgId) {
        return null;
    }

    /** The entity's code rule for the data, or null when the entity has none. */
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject data, String orgId) {
        return null;
    }

    /** Takes the next number of the code rule; null without a rule. */
    public static String getNumber(CodeRuleInfo codeRule, DynamicObject data) {
        return codeRule == null ? null : readNumber(codeRule.getBizObjectId(), data, null);
    }

    /** Reads the next number of the code rule without taking it; null without a rule. */
    public static String readNumber(CodeRuleInfo codeRule, DynamicObject data) {
        return codeRule == null ? null : readNumber(codeRule.getBizObjectId(), data, null);
    }
}
