// Stand-in for the host's HR base layer: evaluates a function expression (operators and, or,
// not, comparisons, arithmetic) with the given variables, through Apache Commons JEXL.
package kd.hr.hbp.business.function.helper;

import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;

public class HRFunctionHelper {

    private static final JexlEngine ENGINE = new JexlBuilder().strict(true).silent(false).create();

    private HRFunctionHelper() {
    }

    public static Object executeFunction(String expression, Map<String, Object> params) {
        MapContext context = new MapContext();
        if (params != null) {
            params.forEach(context::set);
        }
        return ENGINE.createExpression(expression).evaluate(context);
    }
}
