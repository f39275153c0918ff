/*
 * Combines two rule scripts with "and" or "or", wrapping each side in brackets so that its own
 * operators bind first.
 */
package kd.hr.hrcs.common.utils;

/**
 * Joins data rule scripts (boolean expressions); null or empty is no condition.
 */
public class DataRuleScriptUtil {

    private DataRuleScriptUtil() {
    }

    public static String scriptAnd(String left, String right) {
        return join(left, right, "and");
    }

    public static String scriptOr(String left, String right) {
        return join(left, right, "or");
    }

    /**
     * An empty side returns the other side unchanged, even null: ("a > 1", "", "or") gives "a >
     * 1", and ("x", "y", "and") gives "(x) and (y)".
     */
    private static String join(String left, String right, String op) {
        if (left == null || left.isEmpty()) {
            return right;
        }
        if (right == null || right.isEmpty()) {
            return left;
        }
        return "(" + left + ") " + op + " (" + right + ")";
    }
}
