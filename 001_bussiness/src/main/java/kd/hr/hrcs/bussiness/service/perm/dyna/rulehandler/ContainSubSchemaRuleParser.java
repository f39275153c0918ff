/*
 * Decides whether business data meets a contains-subordinates rule by walking a dotted field path,
 * such as entry.org, through nested rows. The public match checks the first segment against the
 * first row and splits the rule value. The private match recurses through child-entry lists and
 * parent maps, and matchSingleLevel tests the last segment. The result is true as soon as any row
 * at any level matches.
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
 * 包含下级，判定规则
 */
public class ContainSubSchemaRuleParser implements ISchemaRuleParser {
    private static final Log LOGGER = LogFactory.getLog(ContainSubSchemaRuleParser.class);

    /**
     * Returns false without recursing when there is no data or the first row lacks the first path
     * key. A rule value of "A,,B" becomes [A, B], because blank pieces are dropped.
     */
    @Override
    public boolean match(String param, DynamicObject paramDyn, String value, List<Map<String, Object>> bizDataMap) {
        String[] filedSplit = param.split("\\.");
        String proKey = filedSplit[0];
        if (CollectionUtils.isEmpty(bizDataMap) || !bizDataMap.get(0).containsKey(proKey)) {
            return false;
        }
        // 规则值按逗号拆分，留下非空的
        String[] split = value.split(",");
        List<String> singleValList = Lists.newArrayListWithExpectedSize(split.length);
        for (String s : split) {
            if (HRStringUtils.isNotEmpty(s)) {
                singleValList.add(s);
            }
        }
        return match(singleValList, bizDataMap, filedSplit, 0);
    }

    /**
     * index is the current position in the path. A list recurses into its rows and a map is
     * wrapped in a one-element list; any other value leaves isMatch unchanged. An empty child list
     * or a missing next key returns false for the whole rule, without checking later rows.
     */
    private static boolean match(List<String> singleValList, List<Map<String, Object>> bizDataMap, String[] filedSplit, int index) {
        String propKey = filedSplit[index];
        boolean isMatch = false;
        if (index == filedSplit.length - 1) {// 最后一个属性，取值，返回最终结果。
            isMatch = matchSingleLevel(propKey, singleValList, bizDataMap);
        } else {
            for (Map<String, Object> bizData : bizDataMap) {
                Object bizValue = bizData.get(propKey);// 业务数据属性值
                if (bizValue instanceof List) {// 子单据
                    List<Map<String, Object>> list = (List) bizValue;
                    String nextPropKey = filedSplit[index + 1];
                    if (CollectionUtils.isEmpty(list) || !list.get(0).containsKey(nextPropKey)) {// 子单据没有值，或没有下一级的key，返回假。
                        return false;
                    }
                    isMatch = match(singleValList, list, filedSplit, index + 1);// 递归处理
                } else if (bizValue instanceof Map) {// 父单据
                    Map<String, Object> map = (Map) bizValue;
                    String nextPropKey = filedSplit[index + 1];
                    if (CollectionUtils.isEmpty(map) || !map.containsKey(nextPropKey)) {// 父单据属性没值，或没有下一级的key，返回假。
                        return false;
                    }
                    isMatch = match(singleValList, Lists.newArrayList(map), filedSplit, index + 1);// 递归处理
                }
                if (isMatch) {// 判定结果为真，中断，返回值。
                    break;
                }
            }
        }
        return isMatch;
    }

    /**
     * A base-data value, either a map or a list of maps for multi-select, matches when its
     * longnumber contains any rule value as a substring; for example, longnumber 100200 contains
     * 1002. Other non-null values match only when their string form equals a rule value exactly,
     * and null never matches.
     */
    private static boolean matchSingleLevel(String propKey, List<String> singleValList, List<Map<String, Object>> bizDataMap) {
        boolean isMatch = false;
        for (Map<String, Object> bizData : bizDataMap) {
            Object bizValue = bizData.get(propKey);// 业务数据属性值
            LOGGER.info("ContainSubSchemaRuleParser_match_paramClassName:{},value:{}", bizValue == null ? null : bizValue.getClass().getName(), bizValue);
            if (bizValue instanceof List) {// 基础资料多选（List<Map>类型）
                List<Map<String, Object>> mulCol = (List<Map<String, Object>>) bizValue;
                for (Map<String, Object> map : mulCol) {
                    String longNum = (String) map.get("longnumber");
                    for (String s : singleValList) {
                        if (longNum.contains(s)) {
                            isMatch = true;
                            break;
                        }
                    }
                    if (isMatch) {
                        break;
                    }
                }
            } else if (bizValue instanceof Map) {// 基础资料单选（Map类型）
                Map<String, Object> map = (Map<String, Object>) bizValue;
                String longNum = (String) map.get("longnumber");
                for (String s : singleValList) {
                    if (longNum.contains(s)) {
                        isMatch = true;
                        break;
                    }
                }
            } else {
                if (bizValue != null) {
                    isMatch = singleValList.contains(bizValue.toString());
                }
            }
            if (isMatch) {
                break;
            }
        }
        return isMatch;
    }
}
