/*
 * Tests a comma-separated rule value list against business data found along a dotted field path:
 * IN by default, and NOT IN through the isIn flag. The public static matchByIsIn, also used by
 * NotInSchemaRuleParser, splits the rule value and starts a recursive walk; matchSingleLevel
 * compares the last field. IN is true when any value in any row is in the list. NOT IN is true
 * only when no value in any row is in it.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.rulehandler;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.perm.dyna.rulehandler.ISchemaRuleParser;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * in或not in判定规则
 */
public class InSchemaRuleParser implements ISchemaRuleParser {
    private static final Log LOGGER = LogFactory.getLog(InSchemaRuleParser.class);

    @Override
    public boolean match(String param, DynamicObject paramDyn, String value, List<Map<String, Object>> bizDataMap) {
        return matchByIsIn(param, paramDyn, value, bizDataMap, true);
    }

    /**
     * @param param      业务字段
     * @param paramDyn   规则数据
     * @param value      规则值，逗号分割
     * @param isIn       是否IN关系true.IN false. NOT IN
     * @param bizDataMap 业务数据
     * @return 是否匹配
     */
    public static boolean matchByIsIn(String param, DynamicObject paramDyn, String value, List<Map<String, Object>> bizDataMap, boolean isIn) {
        String[] filedSplit = param.split("\\.");// 属性链，可能是子单据下面的属性
        String proKey = filedSplit[0];// 具体某个属性
        // Both IN and NOT IN return false here, before the rule value is split.
        if (CollectionUtils.isEmpty(bizDataMap) || !bizDataMap.get(0).containsKey(proKey)) {// bizDataMap第一个元素就没有属性，或无数据直接返回false
            return false;
        }
        // 规则值是逗号分割，需要用逗号拆分，并删除其中的空值
        String[] split = value.split(",");
        List<String> singleValList = Lists.newArrayListWithExpectedSize(split.length);
        for (String s : split) {
            if (HRStringUtils.isNotEmpty(s)) {
                singleValList.add(s);
            }
        }
        return matchByIsIn(paramDyn, singleValList, bizDataMap, isIn, filedSplit, 0);
    }

    /**
     * 按属性链逐级匹配业务数据
     *
     * @param paramDyn      规则数据
     * @param singleValList 规则值
     * @param bizDataMap    业务数据
     * @param isIn          是否IN关系true.IN false. NOT IN
     * @param filedSplit    属性链
     * @param index         属性下标
     * @return 是否匹配
     */
    private static boolean matchByIsIn(DynamicObject paramDyn, List<String> singleValList, List<Map<String, Object>> bizDataMap, boolean isIn, String[] filedSplit, int index) {
        // Like Equals, this loop stops at the first row that decides the result.
        String propKey = filedSplit[index];// filedSplit可能存在业务数据下面的子单据，如entry.name
        // If no row at this level holds a list or a map, this default is returned: false for IN,
        // true for NOT IN.
        boolean isMatch = !isIn;// 默认值：IN则为false，NOT IN则为true
        if (index == filedSplit.length - 1) {// 最后一个属性，取值，返回最终结果
            isMatch = matchSingleLevel(propKey, paramDyn, singleValList, bizDataMap, isIn);
        } else {
            for (Map<String, Object> bizData : bizDataMap) {
                Object bizValue = bizData.get(propKey);// 业务数据属性值
                if (bizValue instanceof List) {// 子单据
                    List<Map<String, Object>> list = (List) bizValue;
                    String nextPropKey = filedSplit[index + 1];
                    // An empty child list or a missing next key returns false for the whole rule,
                    // in NOT IN mode as well.
                    if (CollectionUtils.isEmpty(list) || !list.get(0).containsKey(nextPropKey)) {// 子单据没有值，或没有下一级的key，返回假。
                        return false;
                    }
                    isMatch = matchByIsIn(paramDyn, singleValList, list, isIn, filedSplit, index + 1);// 递归处理
                } else if (bizValue instanceof Map) {// 父单据
                    Map<String, Object> map = (Map) bizValue;
                    String nextPropKey = filedSplit[index + 1];
                    if (CollectionUtils.isEmpty(map) || !map.containsKey(nextPropKey)) {// 父单据属性没值，或没有下一级的key，返回假。
                        return false;
                    }
                    isMatch = matchByIsIn(paramDyn, singleValList, Lists.newArrayList(map), isIn, filedSplit, index + 1);// 递归处理
                }
                // IN stops at the first matching row; NOT IN stops at the first row that holds a
                // listed value.
                if (isIn && isMatch || !isIn && !isMatch) {
                    break;
                }
            }
        }
        return isMatch;
    }

    private static boolean matchSingleLevel(String propKey, DynamicObject paramDyn, List<String> singleValList, List<Map<String, Object>> bizDataMap, boolean isIn) {
        // Datatypes other than bd and org, including null, take the string branch.
        String suitType = paramDyn.getString("ruleparam.datatype");// 规则参数的数据类型，如"org"、"bd"
        if (!"bd".equals(suitType) && !"org".equals(suitType)) {// 类型不是基础资料或者组织时，走通用的实现逻辑
            for (Map<String, Object> bizData : bizDataMap) {
                Object comboValue = bizData.get(propKey);// 业务数据属性值，可能是逗号拼接的多个值，拆分后判定是否有交集
                LOGGER.info("InSchemaRuleParser_match_param:{},value:{},paramClassName:{}", propKey, comboValue, comboValue == null ? null : comboValue.getClass().getName());
                if (comboValue != null) {
                    // Example: business value "3,5" and rule list [1, 5]. The piece 5 is listed,
                    // so IN returns true and NOT IN returns false at once, without checking
                    // further rows.
                    String[] comboValueSplit = comboValue.toString().split(",");
                    for (String s : comboValueSplit) {
                        if (singleValList.contains(s)) {
                            return isIn;
                        }
                    }
                }
            }
            // Reached only when no row shared a value with the list.
            return !isIn;// NOT IN则为true，IN则为false
        }
        // 基础资料类型的实现逻辑，因为基础资料的单选和多选，返回类型不同，需要分别处理
        for (Map<String, Object> bizData : bizDataMap) {
            Object bdValue = bizData.get(propKey);// 业务数据属性值
            LOGGER.info("InSchemaRuleParser_match_param:{},value:{},paramClassName:{}", propKey, bdValue, bdValue == null ? null : bdValue.getClass().getName());
            if (bdValue instanceof List) {// 若是List<Map>类型，说明基础资料是多选
                List<Map<String, Object>> mulCol = (List<Map<String, Object>>) bdValue;
                // Multi-select base data: any element whose fbasedataid_id text is in the list
                // decides the result.
                Optional<Map<String, Object>> optional = mulCol.stream().filter(mc -> singleValList.contains(mc.get("fbasedataid_id").toString())).findAny();
                if (optional.isPresent()) {
                    return isIn;
                }
            } else if (bdValue instanceof Map) {// 基础资料单选
                Map<String, Object> bd = (Map<String, Object>) bdValue;
                // Single base data uses boid, or id when boid is absent.
                Object id = bd.get("boid");
                id = id == null ? bd.get("id") : id;
                if (singleValList.contains(id.toString())) {
                    return isIn;
                }
            } else {// 其他类型按字符串比对
                // A null value stays null and is never in the list, so a row without a value
                // counts as not listed.
                bdValue = bdValue == null ? null : bdValue.toString();
                if (singleValList.contains(bdValue)) {
                    return isIn;
                }
            }
        }
        // No row held a listed id or value, so IN gives false and NOT IN gives true.
        return !isIn;
    }
}
