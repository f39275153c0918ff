/*
 * Tests one rule value against business data reached by a dotted field path: equals by default,
 * and not-equals through the isEquals flag. The public static matchByIsEquals is shared with
 * NotEqualsSchemaRuleParser. Equals succeeds when any row matches. Not-equals succeeds only when
 * no visited row equals the value, because each loop stops at the first row that settles the
 * outcome. How the last field is compared depends on the rule parameter's datatype.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.rulehandler;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.perm.dyna.rulehandler.ISchemaRuleParser;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 等于或不等于，判定规则
 */
public class EqualsSchemaRuleParser implements ISchemaRuleParser {
    private static final Log LOGGER = LogFactory.getLog(EqualsSchemaRuleParser.class);

    @Override
    public boolean match(String param, DynamicObject paramDyn, String value, List<Map<String, Object>> bizDataMap) {
        return matchByIsEquals(param, paramDyn, value, bizDataMap, true);
    }

    /**
     * @param param      业务字段
     * @param paramDyn   规则数据
     * @param value      规则值
     * @param bizDataMap 业务数据
     * @param isEquals 等于还是不等于
     * @return 是否匹配
     */
    public static boolean matchByIsEquals(String param, DynamicObject paramDyn, String value, List<Map<String, Object>> bizDataMap, boolean isEquals) {
        String[] filedSplit = param.split("\\.");// 属性链，可能是子单据下面的属性
        String proKey = filedSplit[0];// 具体某个属性
        // No data, or a first row without the first path key, gives false in both equals and
        // not-equals mode.
        if (CollectionUtils.isEmpty(bizDataMap) || !bizDataMap.get(0).containsKey(proKey)) {
            return false;
        }
        return matchByIsEquals(paramDyn, value, bizDataMap, isEquals, filedSplit, 0);
    }

    /**
     * Recursive walk: index points into the path, a list recurses into its rows, and a map
     * recurses as a one-element list. An empty child list or a missing next key returns false at
     * once, again in both modes.
     */
    private static boolean matchByIsEquals(DynamicObject paramDyn, String value, List<Map<String, Object>> bizDataMap, boolean isEquals, String[] filedSplit, int index) {
        String propKey = filedSplit[index];
        boolean isMatch = !isEquals;// 默认值：不等于则为true，等于则为false。
        if (index == filedSplit.length - 1) {// 最后一个属性，取值，返回最终结果。
            isMatch = matchSingleLevel(propKey, paramDyn, value, bizDataMap, isEquals);
        } else {
            for (Map<String, Object> bizData : bizDataMap) {
                Object bizValue = bizData.get(propKey);// 业务数据属性值
                if (bizValue instanceof List) {// 子单据
                    List<Map<String, Object>> list = (List) bizValue;
                    String nextPropKey = filedSplit[index + 1];
                    if (CollectionUtils.isEmpty(list) || !list.get(0).containsKey(nextPropKey)) {// 子单据没有值，或没有下一级的key，返回假。
                        return false;
                    }
                    isMatch = matchByIsEquals(paramDyn, value, list, isEquals, filedSplit, index + 1);// 递归处理
                } else if (bizValue instanceof Map) {// 父单据
                    Map<String, Object> map = (Map) bizValue;
                    String nextPropKey = filedSplit[index + 1];
                    if (CollectionUtils.isEmpty(map) || !map.containsKey(nextPropKey)) {// 父单据属性没值，或没有下一级的key，返回假。
                        return false;
                    }
                    isMatch = matchByIsEquals(paramDyn, value, Lists.newArrayList(map), isEquals, filedSplit, index + 1);// 递归处理
                }
                // Equals stops at the first true. Not-equals stops at the first false, so a true
                // not-equals result means every visited row passed.
                if (isEquals && isMatch || !isEquals && !isMatch) {// 等于时匹配，或不等于时不匹配，跳出循环。
                    break;
                }
            }
        }
        return isMatch;
    }

    private static boolean matchSingleLevel(String propKey, DynamicObject paramDyn, String value, List<Map<String, Object>> bizDataMap, boolean isEquals) {
        // Only the bd and org datatypes compare by id; any other datatype, including null, takes
        // the string branch.
        String suitType = paramDyn.getString("ruleparam.datatype");// 规则参数的数据类型
        boolean isMatch = !isEquals;// 默认值：不等于则为true，等于则为false。
        if (!"bd".equals(suitType) && !"org".equals(suitType)) {// 类型不是基础资料或者组织时，走通用的实现逻辑
            // 业务数据值按逗号拆分，去掉空值后判断是否包含规则值
            for (Map<String, Object> bizData : bizDataMap) {
                Object bizValue = bizData.get(propKey);// 业务数据属性值
                LOGGER.info("EqualsSchemaRuleParser_match_param:{},value:{},paramClassName:{}", propKey, bizValue, bizValue == null ? null : bizValue.getClass().getName());
                if (bizValue != null) {
                    // Example: the business value "A,,B" becomes [A, B]. With rule value B,
                    // contains is true, so equals yields true and not-equals false. A null
                    // business value leaves isMatch as it was.
                    String[] split = bizValue.toString().split(",");
                    List<String> singleValList = Lists.newArrayListWithExpectedSize(split.length);
                    for (String s : split) {
                        if (HRStringUtils.isNotEmpty(s)) {
                            singleValList.add(s);
                        }
                    }
                    isMatch = isEquals == singleValList.contains(value);
                }
                if (isEquals && isMatch || !isEquals && !isMatch) {// 等于时匹配，或不等于时不匹配，跳出循环。
                    break;
                }
            }
            return isMatch;
        }
        // 基础资料类型的实现逻辑，基础资料的单选和多选，返回类型不同，需要分别处理
        for (Map<String, Object> bizData : bizDataMap) {
            Object bizValue = bizData.get(propKey);// 业务数据属性值
            LOGGER.info("EqualsSchemaRuleParser_match_param:{},value:{},paramClassName:{}", propKey, bizValue, bizValue == null ? null : bizValue.getClass().getName());
            if (bizValue instanceof List) {// 基础资料多选（List<Map>类型）
                List<Map<String, Object>> mulCol = (List<Map<String, Object>>) bizValue;
                for (Map<String, Object> map : mulCol) {
                    // Multi-select: a hit on any element's fbasedataid_id sets the mode's result.
                    // With no hit, isMatch keeps its value, which can only be the default, because
                    // any other value would already have stopped the loop.
                    Object baseDataId = map.get("fbasedataid_id");
                    if (Objects.equals(baseDataId.toString(), value)) {
                        isMatch = isEquals;
                        break;
                    }
                }
            } else if (bizValue instanceof Map) {// 基础资料单选（Map类型）
                Map<String, Object> baseData = (Map<String, Object>) bizValue;
                // Single base data compares its boid, falling back to id when boid is absent.
                Object id = baseData.get("boid");
                id = id == null ? baseData.get("id") : id;
                isMatch = isEquals == Objects.equals(id.toString(), value);
            } else {
                // Other values compare as strings, so a null value equals only a null rule value.
                bizValue = bizValue == null ? null : bizValue.toString();
                isMatch = isEquals == Objects.equals(bizValue, value);
            }
            if (isEquals && isMatch || !isEquals && !isMatch) {// 等于时匹配，或不等于时不匹配，跳出循环。
                break;
            }
        }
        return isMatch;
    }
}
