/*
 * Labels business records by the rules of one strategy. The constructor loads the strategy's label
 * and label object, its rules in number order, and the map from rule input names to data field
 * aliases; nothing in this file changes these afterwards. getRuleResultList and getRuleResult turn
 * each data row into inputs, look up or compute every rule's result for them, and gather the
 * matched label values per record. matches tests each condition and folds the results with a small
 * and/or parser (or, and, factor). finish marks the task as successful on the strategy.
 */
package kd.hr.hrcs.bussiness.service.label;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.label.LabelResultEntry;
import kd.hr.hbp.common.model.label.LabelResultInfo;
import kd.hr.hbp.common.model.ruleengine.PolicyResult;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelPolicyServiceHelper;

/**
 * 规则配置（configtype "1"）的标签任务处理：按策略规则（hrcs_labelpolicyrule）给业务数据打标
 * 规则条件的参数为场景入参 pl+标签对象字段ID（或 p+字段ID），取业务数据行中该字段别名的值；
 * 同一组入参的规则结果放入LRU缓存。一条数据的任一行命中规则，即打上该规则的标签值。
 */
public class LabelTaskProcessService implements ILabelTaskProcessService {

    private final Long policyId;

    private final String taskNumber;

    private Long labelId;

    private Long labelObjectId;

    /** 规则：编号 → [标签值, 条件] */
    private final Map<String, DynamicObject> rules = new LinkedHashMap<>(16);

    /** 规则编号 → 解析后的条件：首次求值时解析一次，各分片线程共用 */
    private final Map<String, RuleConditionInfo> ruleConditions = new ConcurrentHashMap<>(16);

    /** 入参编号 → 字段别名 */
    private final Map<String, String> inputAliasMap = new HashMap<>(16);

    public LabelTaskProcessService(Long policyId, String taskNumber) {
        this.policyId = policyId;
        this.taskNumber = taskNumber;
        DynamicObject policy = LabelPolicyServiceHelper.getPolicyDy(policyId);
        labelId = policy.getLong("label.id");
        labelObjectId = policy.getLong("labelobject.id");
        // Rules come sorted by number and are kept in that order, which is the order their results
        // are computed and matched.
        DynamicObject[] ruleDys = new HRBaseServiceHelper("hrcs_labelpolicyrule").query("id,number,labelvalue,labelvalue.value,conditions",
                new QFilter[]{new QFilter("labelpolicy.id", "=", policyId)}, "number");
        for (DynamicObject rule : ruleDys) {
            rules.put(rule.getString("number"), rule);
        }
        DynamicObject[] fields = LabelObjectServiceHelper.getAllFields(labelObjectId);
        for (DynamicObject field : fields) {
            // Both input name styles point to the same alias, so field 42 with alias "emp.age"
            // gives "pl42" and "p42", both mapped to "emp.age".
            inputAliasMap.put("pl" + field.getLong("id"), field.getString("fieldalias"));
            inputAliasMap.put("p" + field.getLong("id"), field.getString("fieldalias"));
        }
    }

    @Override
    public List<LabelResultInfo> getRuleResultList(Map<Long, List<Map<String, Object>>> ruleDataList, Map<String, List<PolicyResult>> lruCacheMap) {
        List<LabelResultInfo> resultList = new ArrayList<>(ruleDataList.size());
        // Each record id gets its own context map carrying the shared result cache and the id.
        // Records that match no rule are left out of the list.
        for (Map.Entry<Long, List<Map<String, Object>>> entry : ruleDataList.entrySet()) {
            Map<String, Object> cache = new HashMap<>(1);
            cache.put("lru", lruCacheMap);
            cache.put("id", entry.getKey());
            LabelResultInfo resultInfo = getRuleResult(entry.getValue(), cache);
            if (resultInfo != null) {
                resultList.add(resultInfo);
            }
        }
        return resultList;
    }

    /**
     * singleData：id（业务数据ID）、lru（规则结果缓存）
     */
    @Override
    public LabelResultInfo getRuleResult(List<Map<String, Object>> ruleData, Map<String, Object> singleData) {
        @SuppressWarnings("unchecked")
        Map<String, List<PolicyResult>> lru = (Map<String, List<PolicyResult>>) singleData.get("lru");
        Map<Long, String> matchedValues = new LinkedHashMap<>(4);
        for (Map<String, Object> row : ruleData) {
            Map<String, Object> inputs = new TreeMap<>();
            // Inputs are built from every known input name, with missing fields as null. The
            // TreeMap sorts the names, so identical inputs give identical JSON keys and hit the
            // same cache entry.
            inputAliasMap.forEach((input, alias) -> inputs.put(input, row.get(alias)));
            String key = JSON.toJSONString(inputs);
            // Without a cache every row is evaluated afresh. With a cache, a row whose inputs were
            // seen before reuses the stored results, matched or not.
            List<PolicyResult> policyResults = lru == null ? null : lru.get(key);
            if (policyResults == null) {
                policyResults = new ArrayList<>(rules.size());
                for (Map.Entry<String, DynamicObject> rule : rules.entrySet()) {
                    boolean match = matches(rule.getKey(), rule.getValue().getString("conditions"), inputs);
                    // Each PolicyResult's result is the rule's label value id, read back below as
                    // a Long.
                    policyResults.add(new PolicyResult(rule.getKey(), match, rule.getValue().getLong("labelvalue.id")));
                }
                if (lru != null) {
                    lru.put(key, policyResults);
                }
            }
            for (PolicyResult policyResult : policyResults) {
                if (policyResult.isMatch()) {
                    // Values are keyed by label value id, so a value matched by several rows or
                    // rules is added once, at its first position, with the name of the last
                    // matching rule.
                    matchedValues.put((Long) policyResult.getResult(), rules.get(policyResult.getRuleNumber()).getString("labelvalue.value"));
                }
            }
        }
        // A record with no matched value yields null, not an empty result.
        if (matchedValues.isEmpty()) {
            return null;
        }
        LabelResultInfo resultInfo = new LabelResultInfo();
        // The id is parsed from its string form, so both a Long and a numeric string work.
        resultInfo.setId(Long.parseLong(String.valueOf(singleData.get("id"))));
        resultInfo.setLabelObjectId(labelObjectId);
        resultInfo.setPolicyId(policyId);
        Date now = new Date();
        resultInfo.setCreateTime(now);
        resultInfo.setLastUpdateTime(now);
        matchedValues.forEach((valueId, valueName) -> {
            LabelResultEntry entry = new LabelResultEntry(labelId, valueId, valueName, null);
            entry.setCreateTime(now);
            // Each entry gets the current request user as creator and the shared timestamp.
            entry.setCreatorId(RequestContext.get().getCurrUserId());
            resultInfo.getLabelResult().add(entry);
        });
        return resultInfo;
    }

    @Override
    public void finish() {
        LabelPolicyServiceHelper.updatePolicyTask(policyId, taskNumber, LabelTaskService.TASK_STATUS_SUCCESS, null);
    }

    /**
     * 规则条件：各条件按表达式（and 先于 or，可带括号）组合；无条件的规则总是命中
     */
    private boolean matches(String ruleNumber, String conditions, Map<String, Object> inputs) {
        // Blank conditions, or parsed conditions with no entries, match every input.
        if (conditions == null || conditions.trim().isEmpty()) {
            return true;
        }
        // Parsed conditions are cached by rule number, so each rule's JSON is parsed once and then
        // reused for all rows.
        RuleConditionInfo info = ruleConditions.computeIfAbsent(ruleNumber, number -> JSON.parseObject(conditions, RuleConditionInfo.class));
        if (info.getConditionList() == null || info.getConditionList().isEmpty()) {
            return true;
        }
        Map<String, Boolean> results = new HashMap<>(info.getConditionList().size());
        for (ConditionInfo condition : info.getConditionList()) {
            results.put(condition.getName(), test(inputs.get(condition.getParam()), condition.getOperators(), condition.getValue()));
        }
        String expression = info.getConditionExpressStr();
        if (expression == null || expression.trim().isEmpty()) {
            // Without an expression, every condition must hold.
            return results.values().stream().allMatch(Boolean::booleanValue);
        }
        // Parentheses are padded with spaces, so "(c1 and c2)or c3" splits into "(", "c1", "and",
        // "c2", ")", "or", "c3".
        List<String> tokens = new ArrayList<>(Arrays.asList(expression.replace("(", " ( ").replace(")", " ) ").trim().split("\\s+")));
        return or(tokens, results);
    }

    private static boolean or(List<String> tokens, Map<String, Boolean> results) {
        boolean value = and(tokens, results);
        while (!tokens.isEmpty() && "or".equalsIgnoreCase(tokens.get(0))) {
            tokens.remove(0);
            // The right side is called before "||" so its tokens are consumed even when value is
            // already true. A short-circuit would leave those tokens in the list and derail the
            // rest of the parse.
            value = and(tokens, results) || value;
        }
        return value;
    }

    private static boolean and(List<String> tokens, Map<String, Boolean> results) {
        boolean value = factor(tokens, results);
        while (!tokens.isEmpty() && "and".equalsIgnoreCase(tokens.get(0))) {
            tokens.remove(0);
            // As in or, the call comes first so its tokens are consumed even when value is already
            // false. "and" binds tighter because or reads whole and-chains as its operands.
            value = factor(tokens, results) && value;
        }
        return value;
    }

    private static boolean factor(List<String> tokens, Map<String, Boolean> results) {
        // A "(" starts a nested or-expression, and the ")" after it is removed. Any other token is
        // a condition name, and an unknown name counts as false.
        String token = tokens.remove(0);
        if ("(".equals(token)) {
            boolean value = or(tokens, results);
            tokens.remove(0);
            return value;
        }
        return Boolean.TRUE.equals(results.get(token));
    }

    private static boolean test(Object actual, String operator, String expected) {
        // A null operator means equals. Operators are matched without regard to case, and unknown
        // ones fall back to equals.
        String op = operator == null ? "equals" : operator.toLowerCase();
        // Both null and "" count as empty. Empty values fail in, contains and the ordering tests,
        // and pass not_in and not_contains.
        boolean empty = actual == null || "".equals(actual);
        switch (op) {
            case "is_null":
                return empty;
            case "is_not_null":
                return !empty;
            case "in":
                // List values are split on commas and trimmed, so "1, 2,3" matches an actual value
                // of 2.
                return !empty && Arrays.stream(expected.split(",")).anyMatch(v -> same(actual, v.trim()));
            case "not_in":
                return empty || Arrays.stream(expected.split(",")).noneMatch(v -> same(actual, v.trim()));
            case "contains":
                return !empty && String.valueOf(actual).contains(expected);
            case "not_contains":
                return empty || !String.valueOf(actual).contains(expected);
            case "not_equals":
                // not_equals is true for a null actual value, because same requires a non-null
                // value.
                return !same(actual, expected);
            case "greater":
                return !empty && compare(actual, expected) > 0;
            case "greater_equals":
                return !empty && compare(actual, expected) >= 0;
            case "less":
                return !empty && compare(actual, expected) < 0;
            case "less_equals":
                return !empty && compare(actual, expected) <= 0;
            default:
                return same(actual, expected);
        }
    }

    private static boolean same(Object actual, String expected) {
        // Text equality is checked first, then numeric equality: "1.0" equals "1" because
        // BigDecimal compareTo ignores scale.
        return actual != null && (String.valueOf(actual).equals(expected) || compare(actual, expected) == 0);
    }

    /** 数值按大小比较，其它按文本比较 */
    private static int compare(Object actual, String expected) {
        // Comparing "10" with "9" numerically gives 10 > 9, whereas text order would put "10"
        // before "9".
        try {
            return new BigDecimal(String.valueOf(actual)).compareTo(new BigDecimal(expected));
        } catch (NumberFormatException e) {
            // If either side is not a number, the values are compared as text.
            return String.valueOf(actual).compareTo(expected);
        }
    }
}
