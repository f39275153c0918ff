// Stand-in for the host's HR rule engine: rule helpers. A condition saved by an older version is
// upgraded to the newest format; the stand-in has one format, so it is returned as it is.
package kd.bos.ext.hr.ruleengine.utils;

public class RuleUtil {

    public static String getNewestConditionValue(String condition) {
        return condition;
    }
}
