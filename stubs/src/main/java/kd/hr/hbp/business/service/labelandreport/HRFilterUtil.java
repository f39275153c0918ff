// Stand-in for the host's HR layer: a rule condition (JSON of RuleConditionInfo) turned into a
// filter for the complex-object query. A condition's param is a field alias of the query fields
// given (JSON of QueryFieldCommonBo); its operator and value become a QFilter on that alias; the
// conditions are joined as the expression says ("and" before "or", brackets).
package kd.hr.hbp.business.service.labelandreport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

public class HRFilterUtil {

    private HRFilterUtil() {
    }

    public static QFilter condition2QFilter4HRReport(String condition, String queryFields) {
        RuleConditionInfo info = JSON.parseObject(condition, RuleConditionInfo.class);
        if (info == null || info.getConditionList() == null || info.getConditionList().isEmpty()) {
            return null;
        }
        Map<String, QueryFieldCommonBo> fields = new HashMap<>();
        if (queryFields != null) {
            JSON.parseArray(queryFields, QueryFieldCommonBo.class).forEach(f -> fields.put(f.getFieldAlias(), f));
        }
        Map<String, QFilter> byName = new HashMap<>();
        for (ConditionInfo conditionInfo : info.getConditionList()) {
            byName.put(conditionInfo.getName(), filter(conditionInfo, fields.get(conditionInfo.getParam())));
        }
        String expression = info.getConditionExpressStr();
        if (expression == null || expression.trim().isEmpty()) {
            expression = String.join(" and ", byName.keySet());
        }
        List<String> tokens = new ArrayList<>(Arrays.asList(expression.replace("(", " ( ").replace(")", " ) ").trim().split("\\s+")));
        return or(tokens, byName);
    }

    private static QFilter or(List<String> tokens, Map<String, QFilter> byName) {
        QFilter result = and(tokens, byName);
        while (!tokens.isEmpty() && "or".equalsIgnoreCase(tokens.get(0))) {
            tokens.remove(0);
            result = result.or(and(tokens, byName));
        }
        return result;
    }

    private static QFilter and(List<String> tokens, Map<String, QFilter> byName) {
        QFilter result = factor(tokens, byName);
        while (!tokens.isEmpty() && "and".equalsIgnoreCase(tokens.get(0))) {
            tokens.remove(0);
            result = result.and(factor(tokens, byName));
        }
        return result;
    }

    private static QFilter factor(List<String> tokens, Map<String, QFilter> byName) {
        String token = tokens.remove(0);
        if ("(".equals(token)) {
            QFilter inner = or(tokens, byName);
            tokens.remove(0);
            return inner;
        }
        return byName.get(token).copy();
    }

    private static QFilter filter(ConditionInfo condition, QueryFieldCommonBo field) {
        String property = condition.getParam();
        String value = condition.getValue();
        boolean number = "number".equals(condition.getParamType()) || (field != null && ("long".equals(field.getValueType())
                || "integer".equals(field.getValueType()) || "decimal".equals(field.getValueType())));
        String op = condition.getOperators() == null ? "equals" : condition.getOperators().toLowerCase();
        switch (op) {
            case "in":
            case "not_in":
            case "notin":
                List<Object> values = new ArrayList<>();
                for (String part : value.split(",")) {
                    values.add(number ? new BigDecimal(part.trim()) : part.trim());
                }
                return new QFilter(property, "in".equals(op) ? "in" : "not in", values);
            case "contains":
            case "like":
                return new QFilter(property, "like", "%" + value + "%");
            case "not_contains":
                return new QFilter(property, "not like", "%" + value + "%");
            case "is_null":
            case "isnull":
                return new QFilter(property, "is null", null);
            case "is_not_null":
            case "isnotnull":
                return new QFilter(property, "is not null", null);
            default:
                Map<String, String> ops = Map.of("equals", "=", "not_equals", "!=", "greater", ">", "greater_equals", ">=",
                        "less", "<", "less_equals", "<=");
                String cp = ops.getOrDefault(op, op);
                return new QFilter(property, cp, number ? new BigDecimal(value.trim()) : value);
        }
    }
}
