// Stand-in for the host platform: numbers from code rules. No code rule is set up in the
// stand-in, so no number is given and the user types one.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private CodeRuleServiceHelper() {
    }

    /** The next number of the entity's code rule for the data, or null when the entity has no code rule. */
    public static String readNumber(String entityNumber, DynamicObject data, String orgId) {
        return null;
    }
}
