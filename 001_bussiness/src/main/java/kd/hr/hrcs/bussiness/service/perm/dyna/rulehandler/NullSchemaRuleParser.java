/*
 * Checks a field reached by a dotted path such as entry.name: IS NULL by default, and NOT NULL
 * through the isNull flag. matchByIsNull checks the first path key, then recurses through child
 * lists and parent maps down to the last field. IS NULL holds when any reached row has a null or
 * empty-string value there. NOT NULL holds only when no reached row does.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.rulehandler;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.perm.dyna.rulehandler.ISchemaRuleParser;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * is null或not null判定规则
 */
public class NullSchemaRuleParser implements ISchemaRuleParser {
    private static final Log LOGGER = LogFactory.getLog(NullSchemaRuleParser.class);

    @Override
    public boolean match(String param, DynamicObject paramDyn, String value, List<Map<String, Object>> bizDataMap) {
        return matchByIsNull(param, paramDyn, value, bizDataMap, true);
    }

    /**
     * isNull为true时是is null，false时是not null
     *
     * @param param      业务字段，如：entry.name
     * @param paramDyn   规则数据
     * @param value      规则值
     * @param bizDataMap 业务数据
     * @return 是否匹配
     */
    public static boolean matchByIsNull(String param, DynamicObject paramDyn, String value, List<Map<String, Object>> bizDataMap, boolean isNull) {
        String[] filedSplit = param.split("\\.");
        String proKey = filedSplit[0];
        // If the first row lacks the first key, both IS NULL and NOT NULL return false, so a field
        // missing from the data never counts as null.
        if (CollectionUtils.isEmpty(bizDataMap) || !bizDataMap.get(0).containsKey(proKey)) {// bizDataMap第一个元素就没有属性，或无数据直接返回false
            return false;
        }
        return matchByIsNull(bizDataMap, isNull, filedSplit, 0);
    }

    /**
     * At intermediate levels the loop stops at the first row that decides the result.
     */
    private static boolean matchByIsNull(List<Map<String, Object>> bizDataMap, boolean isNull, String[] filedSplit, int index) {
        String propKey = filedSplit[index];
        // Returned unchanged when no row at this level holds a list or a map.
        boolean isMatch = !isNull;// 默认值：is null则为false，not null则为true
        if (index == filedSplit.length - 1) {// 最后一个属性，取值，返回最终结果
            isMatch = matchSingleLevel(propKey, bizDataMap, isNull);
        } else {
            for (Map<String, Object> bizData : bizDataMap) {
                Object bizValue = bizData.get(propKey);// 业务数据属性值
                if (bizValue instanceof List) {// 子单据
                    List<Map<String, Object>> list = (List<Map<String, Object>>) bizValue;
                    String nextPropKey = filedSplit[index + 1];
                    // An empty child list or a missing next key returns false for the whole rule
                    // in both modes, so an empty child list is not treated as null.
                    if (CollectionUtils.isEmpty(list) || !list.get(0).containsKey(nextPropKey)) {// 子单据没有值，或没有下一级的key，返回假。
                        return false;
                    }
                    isMatch = matchByIsNull(list, isNull, filedSplit, index + 1);// 递归处理
                } else if (bizValue instanceof Map) {// 父单据
                    Map<String, Object> map = (Map<String, Object>) bizValue;
                    String nextPropKey = filedSplit[index + 1];
                    if (CollectionUtils.isEmpty(map) || !map.containsKey(nextPropKey)) {// 父单据属性没值，或没有下一级的key，返回假。
                        return false;
                    }
                    isMatch = matchByIsNull(Lists.newArrayList(map), isNull, filedSplit, index + 1);// 递归处理
                }
                // IS NULL stops at the first branch found null; NOT NULL stops at the first branch
                // that holds a null or empty value.
                if (isNull && isMatch || !isNull && !isMatch) {
                    break;
                }
            }
        }
        return isMatch;
    }

    private static boolean matchSingleLevel(String propKey, List<Map<String, Object>> bizDataMap, boolean isNull) {
        for (Map<String, Object> bizData : bizDataMap) {
            Object bizValue = bizData.get(propKey);// 业务数据属性值
            LOGGER.info("NullSchemaRuleParser_match_param:{},value:{},paramClassName:{}", propKey, bizValue, bizValue == null ? null : bizValue.getClass().getName());
            // A key missing from a later row also reads as null here, because only the first row
            // of each list was checked for the key.
            if (bizValue == null) {
                return isNull;// 值为空：is null为true，not null为false
            } else if (bizValue instanceof String && HRStringUtils.isEmpty((String) bizValue)) {
                return isNull;// 空字符串同样视为空
            }
        }
        // Example: values "A" and "B" give NOT NULL true and IS NULL false; adding a row with ""
        // flips both.
        return !isNull;
    }
}
