/*
 * Builds the messages that explain why a label business object cannot be deleted. getTips receives
 * reference records, each tying a field alias to a label and a source, and resolves entity display
 * names from bos_entityobject. It splits the records into label references (source "10") and
 * strategy references, skipping fields already selected. For strategy references it looks up
 * strategy numbers by label id. It then emits at most one message per field, ordered as:
 * capability-config message, label-only, strategy-only, then fields referenced by both.
 */
package kd.hr.hrcs.formplugin.web.label.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.label.LblStrategyServiceHelper;

/*
 * 提示信息拼装工具类
 **/

public class LabelObjectTipUtil {

    /**
     * Each record in dys must carry param.fieldalias, param.fieldname, param.entitynumber, source,
     * label.id and label.name. entityInfo is read only when lblObjCfgRef is true. With empty dys
     * and lblObjCfgRef false, the result is an empty list.
     */
    public static List<String> getTips(DynamicObject[] dys, List<String> selectedFieldAlias, long lblObjId, boolean lblObjCfgRef, Map entityInfo) {
        /**
         * 带有字段索引的字段，需要进行特殊处理，拼装显示名称
         *
         * value 为数组类型，顺序如下：
         * String[] {实体显示名称,字段显示名称}
         */
        Set<String> entityNumbers = Arrays.stream(dys).map(dy -> dy.getString("param.entitynumber")).collect(Collectors.toSet());
        Map<String, String> entityNameMap = getEntityNames(entityNumbers);

        // The map is keyed by field alias; when several records share an alias, the names from the
        // first one are kept.
        Map<String, String[]> fieldDyMap = Arrays.stream(dys).collect(Collectors.toMap(dy -> dy.getString("param.fieldalias"), dy -> {
            // 【字段=字段名称】对应关系
            String fieldAlias = dy.getString("param.fieldalias");
            String fieldName = dy.getString("param.fieldname");
            String entityNumber = dy.getString("param.entitynumber");
            String entityName = entityNameMap.get(entityNumber);

            // 判断是否带有字段索引
            if (fieldAlias.startsWith(entityNumber + "δ")) {
                entityName += fieldAlias.replaceFirst(entityNumber + "δ", "").split("\\.")[0];
            }
            return new String[]{entityName, fieldName};
        }, (x, y) -> x));

        List<DynamicObject> labelRef = new ArrayList<>(dys.length);
        List<DynamicObject> policyRef = new ArrayList<>(dys.length);

        // 拆分已引用记录
        for (DynamicObject dy : dys) {
            // Aliases in selectedFieldAlias are left out of both reference lists, so those fields
            // produce no label or strategy message.
            if (selectedFieldAlias.contains(dy.getString("param.fieldalias"))) {
                continue;
            }

            if ("10".equals(dy.getString("source"))) {
                labelRef.add(dy);
            } else {
                policyRef.add(dy);
            }
        }

        // 【字段名称=引用标签列表】对应关系
        Map<String, List<String>> fieldLabelNameMap = new HashMap<>(16);
        if (!CollectionUtils.isEmpty(labelRef)) {
            // Label names from records that share an alias are merged into one list, which is
            // later joined into a single message.
            fieldLabelNameMap = labelRef.stream().collect(Collectors.toMap(dy -> dy.getString("param.fieldalias"),
                    dy -> Lists.newArrayList(dy.getString("label.name")),
                    (newValueList, oldValueList) -> {
                        oldValueList.addAll(newValueList);
                        return oldValueList;
                    }));
        }

        // 【字段名称=引用标签id列表】对应关系
        Map<String, List<String>> fieldLabelIdMap = new HashMap<>(16);
        // 【字段名称=引用打标策略列表】对应关系
        Map<String, List<String>> fieldPolicyNumberMap = new HashMap<>(16);
        if (!CollectionUtils.isEmpty(policyRef)) {
            // 首先填充标签id字段信息
            fieldLabelIdMap = policyRef.stream().collect(Collectors.toMap(dy -> dy.getString("param.fieldalias"),
                    dy -> Lists.newArrayList(dy.getString("label.id")),
                    (newValueList, oldValueList) -> {
                        oldValueList.addAll(newValueList);
                        return oldValueList;
                    }));

            // 再根据标签id查询出引用的打标策略list
            List<Long> labelIds = policyRef.stream().map(dy -> dy.getLong("label.id")).collect(Collectors.toList());
            // Policies for all strategy-referencing label ids are fetched in one call, together
            // with lblObjId.
            DynamicObject[] policyDys = LblStrategyServiceHelper.getLabelPolicies(lblObjId, labelIds);
            // Keyed by label id; the numbers of policies with the same label id are joined by
            // list2String.
            Map<String, String> labelPolicyMap = Arrays.stream(policyDys).collect(Collectors.toMap(dy -> dy.getString("label.id"), dy -> dy.getString("number"), (x, y) -> list2String(Arrays.asList(x, y))));

            // Each field's label ids are turned into the strategy numbers mapped to them, giving
            // one list per field alias.
            for (Map.Entry<String, List<String>> entry : fieldLabelIdMap.entrySet()) {
                List<String> policyNumber = new ArrayList<>(10);
                for (String labelId : entry.getValue()) {
                    policyNumber.add(labelPolicyMap.get(labelId));
                }
                fieldPolicyNumberMap.put(entry.getKey(), policyNumber);
            }
        }

        List<String> tips = new ArrayList<>(10);

        // 【仅被标签引用、仅被打标策略引用的提示】
        List<String> fieldLabelNameTips = new ArrayList<>(10);
        List<String> fieldPolicyNumberTips = new ArrayList<>(10);
        // 【同时被标签和打标策略引用的提示】
        List<String> labelAndPolicyTips = new ArrayList<>(10);

        for (Map.Entry<String, String[]> entry : fieldDyMap.entrySet()) {
            String key = entry.getKey();
            String entityName = entry.getValue()[0];
            String fieldName = entry.getValue()[1];

            // A field found in both maps gets only the combined message, never the two
            // single-reference ones.
            if (fieldLabelNameMap.containsKey(key) && fieldPolicyNumberMap.containsKey(key)) {
                String msg = String.format(
                        ResManager.loadKDString("\"%1$s\"业务对象中的\"%2$s\"字段已被\"%3$s\"标签，以及\"%4$s\"打标策略引用，不允许删除此对象。",
                                "LabelObjectPlugin_5",
                                "hrmp-hrcs-formplugin", new Object[0]),
                        entityName, fieldName,
                        list2String(fieldLabelNameMap.get(key)),
                        list2String(fieldPolicyNumberMap.get(key)));
                labelAndPolicyTips.add(msg);
            } else if (fieldLabelNameMap.containsKey(key)) {
                String msg = String.format(
                        ResManager.loadKDString("\"%1$s\"业务对象中的\"%2$s\"字段已被\"%3$s\"标签引用，不允许删除此对象。",
                                "LabelObjectPlugin_6",
                                "hrmp-hrcs-formplugin", new Object[0]),
                        entityName, fieldName,
                        list2String(fieldLabelNameMap.get(key)));
                fieldLabelNameTips.add(msg);
            } else if (fieldPolicyNumberMap.containsKey(key)) {
                String msg = String.format(
                        ResManager.loadKDString("\"%1$s\"业务对象中的\"%2$s\"字段已被\"%3$s\"打标策略引用，不允许删除此对象。",
                                "LabelObjectPlugin_7",
                                "hrmp-hrcs-formplugin", new Object[0]),
                        entityName, fieldName,
                        list2String(fieldPolicyNumberMap.get(key)));
                fieldPolicyNumberTips.add(msg);
            }
        }

        // 【字段被打标能力配置提示】
        if (lblObjCfgRef) {
            // This message uses the object's display name from entityInfo rather than a field
            // name, because it concerns the object as a whole.
            String entityNameAlias = (String) entityInfo.get("displayName");
            String msg = String.format(
                    ResManager.loadKDString("\"%1$s\"业务对象中的字段已被用于打标能力配置，不允许删除此对象。",
                            "LabelObjectPlugin_8",
                            "hrmp-hrcs-formplugin", new Object[0]),
                    entityNameAlias);
            tips.add(msg);
        }

        // 【引用信息全集 = 打标能力配置提示 + 标签引用提示 + 打标策略引用提示 + 同时引用提示】
        tips.addAll(fieldLabelNameTips);
        tips.addAll(fieldPolicyNumberTips);
        tips.addAll(labelAndPolicyTips);

        return tips;
    }

    /**
     * Joins the items with "," between them, so inside a message's outer quotes the list [A, B]
     * appears as "A","B", with each item quoted.
     */
    private static String list2String(List<String> stringList) {
        return String.join("\",\"", stringList);
    }

    // 根据实体编号查询实体名称
    private static Map<String, String> getEntityNames(Set<String> entityNumbers) {
        // Entity numbers with no matching record are missing from the returned map, so
        // entityNameMap.get returns null for them.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_entityobject");
        DynamicObject[] dys = helper.query("name,number", new QFilter[]{new QFilter("number", "in", entityNumbers)});
        return Arrays.stream(dys).collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.getString("name")));
    }
}
