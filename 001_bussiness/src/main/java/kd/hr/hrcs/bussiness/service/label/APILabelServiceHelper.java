/*
 * Reads and writes label results for outside callers. Lookups go to the label strategy
 * (hrcs_lblstrategy), label (hrcs_label) and label object helpers. Stored results sit in a
 * LabelTaskStorageService chosen by strategy id and task number, and resultStorage makes that
 * choice for both reads and saves, so results saved by hand are read from the same task index.
 * batchSaveLabels groups the incoming entries by label, finds each label's manual strategy, and
 * passes each business record to saveLabels, which merges the new values into the stored document
 * and writes it back.
 */
package kd.hr.hrcs.bussiness.service.label;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.label.BaseLabelResult;
import kd.hr.hbp.common.model.label.LabelResultEntry;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 标签对外接口：标签结果查询、按业务对象查打标对象、标签查询、手动打标保存
 */
public class APILabelServiceHelper {

    /** 手动打标的结果来源 */
    private static final String FROM_HAND = "HAND";

    /** 手动策略尚无任务号时，结果存放在此任务号的索引中 */
    private static final String TASK_HAND = "hand";

    private APILabelServiceHelper() {
    }

    /**
     * 打标对象+标签的策略最近一次任务的打标结果（分页；手动策略未执行过任务时为手动打标的结果）
     */
    public static List<Map<String, Object>> getLabelResult(Long labelObjectId, Long labelId, List<QFilter> qFilters, int start, int limit) {
        List<Map<String, Object>> results = new ArrayList<>(10);
        // Every strategy of this label object and label is read, and each one's storage is paged
        // with the same start and limit. With two strategies and a limit of 20, up to 40 rows can
        // come back, joined strategy by strategy.
        DynamicObject[] policies = new HRBaseServiceHelper("hrcs_lblstrategy").query("id,lasttasknumber",
                new QFilter[]{new QFilter("labelobject.id", "=", labelObjectId), new QFilter("label.id", "=", labelId)});
        for (DynamicObject policy : policies) {
            // A null filter list is turned into an empty list before it reaches the storage; the
            // first argument is passed as null.
            results.addAll(resultStorage(policy).getResultList(null, qFilters == null ? new ArrayList<>(0) : qFilters, start, limit));
        }
        return results;
    }

    /**
     * 以该实体为主实体的打标对象
     */
    public static List<Map<String, Object>> queryLabelObjectsByEntityNumber(String entityNumber) {
        List<Map<String, Object>> labelObjects = new ArrayList<>(10);
        // One map is built per main-entity row, in the order the helper returns the rows; a label
        // object under several rows appears once per row.
        for (DynamicObject mainEntity : LabelObjectServiceHelper.getMainEntities(entityNumber)) {
            DynamicObject labelObject = mainEntity.getDynamicObject("labelobject");
            Map<String, Object> map = new LinkedHashMap<>(4);
            map.put("id", labelObject.getLong("id"));
            map.put("number", labelObject.getString("number"));
            map.put("name", labelObject.getString("name"));
            labelObjects.add(map);
        }
        return labelObjects;
    }

    /**
     * 标签及其标签值，可按id、编码、名称过滤（为空不过滤），按编码排序分页
     */
    public static List<Map<String, Object>> getLabels(List<Long> labelIds, String number, String name, int start, int limit) {
        // Each filter is added only when its input is given: a null labelIds skips the id filter,
        // and a null or empty number or name skips its filter, so passing nothing reads every
        // label.
        List<QFilter> filters = new ArrayList<>(3);
        if (labelIds != null) {
            filters.add(new QFilter("id", "in", labelIds));
        }
        if (HRStringUtils.isNotEmpty(number)) {
            filters.add(new QFilter("number", "=", number));
        }
        if (HRStringUtils.isNotEmpty(name)) {
            // The name is matched anywhere in the text, so "dev" finds "devops".
            filters.add(new QFilter("name", "like", "%" + name + "%"));
        }
        DynamicObject[] labels = new HRBaseServiceHelper("hrcs_label").query("id,number,name,entryentitylabelvalue",
                filters.toArray(new QFilter[0]), "number");
        List<Map<String, Object>> labelList = new ArrayList<>(10);
        // Paging is done in memory over the full array sorted by number. Start 10 with limit 5
        // yields indexes 10 to 14, and a start past the end yields an empty list.
        for (int i = start; i < labels.length && i < start + limit; i++) {
            Map<String, Object> label = new LinkedHashMap<>(4);
            label.put("id", labels[i].getLong("id"));
            label.put("number", labels[i].getString("number"));
            label.put("name", labels[i].getString("name"));
            List<Map<String, Object>> values = new ArrayList<>(10);
            // Each label value row becomes {id, value}, in entry order.
            for (DynamicObject value : labels[i].getDynamicObjectCollection("entryentitylabelvalue")) {
                Map<String, Object> valueMap = new LinkedHashMap<>(2);
                valueMap.put("id", value.getLong("id"));
                valueMap.put("value", value.getString("labelvalue"));
                values.add(valueMap);
            }
            label.put("values", values);
            labelList.add(label);
        }
        return labelList;
    }

    /**
     * 手动打标：把业务对象的标签值存入场景打标对象下该标签的手动策略（worktype "1"）的结果。
     * replace 为 true 时替换该标签原有的值，否则追加未有的值。
     * 返回 success，labels（保存后的结果），没有手动策略的标签记入 failed。
     */
    public static Map<String, Object> batchSaveLabels(String sceneNumber, long userId, List<BaseLabelResult> labelResults, boolean replace) {
        Map<String, Object> result = new LinkedHashMap<>(4);
        // A missing scene, or a scene with no label objects, ends here with success false and no
        // labels key.
        DynamicObject scene = LabelSceneServiceHelper.getLabelSceneDyn(sceneNumber);
        DynamicObjectCollection labelObjects = scene == null ? null : scene.getDynamicObjectCollection("lblobjectids");
        if (labelObjects == null || labelObjects.isEmpty()) {
            result.put("success", false);
            result.put("message", "label scene " + sceneNumber + " not found");
            return result;
        }
        // Only the scene's first label object is used, and the strategy lookups below filter on
        // it.
        long labelObjectId = labelObjects.get(0).getDynamicObject("fbasedataid").getLong("id");
        List<Map<String, Object>> saved = new ArrayList<>(10);
        List<String> failed = new ArrayList<>(2);
        // Strategies are cached per label id across all records, so a label's manual strategy is
        // queried once when it is found. computeIfAbsent keeps nothing for a null result, so a
        // label with no manual strategy is queried again and adds one failure message each time it
        // appears.
        Map<Long, DynamicObject> manualPolicies = new HashMap<>(4);
        for (BaseLabelResult labelResult : labelResults) {
            Map<Long, List<LabelResultEntry>> byLabel = new LinkedHashMap<>(4);
            // Entries are grouped by label id in first-seen order. Entries for labels 7, 9, 7 give
            // two groups: label 7 with two entries and label 9 with one.
            labelResult.getLabels().forEach(entry -> byLabel.computeIfAbsent(entry.getLabelId(), key -> new ArrayList<>(4)).add(entry));
            for (Map.Entry<Long, List<LabelResultEntry>> labelEntries : byLabel.entrySet()) {
                DynamicObject policy = manualPolicies.computeIfAbsent(labelEntries.getKey(), labelId -> new HRBaseServiceHelper("hrcs_lblstrategy")
                        .queryOne("id,lasttasknumber", new QFilter[]{new QFilter("labelobject.id", "=", labelObjectId), new QFilter("label.id", "=", labelId),
                                new QFilter("worktype", "=", "1")}));
                if (policy == null) {
                    failed.add("label " + labelEntries.getKey() + " has no manual strategy");
                    continue;
                }
                // Each record-and-label pair is saved at once, so pairs saved before a failure
                // stay saved even when success ends up false.
                saved.add(saveLabels(resultStorage(policy), policy.getLong("id"), labelObjectId,
                        labelResult.getId(), labelEntries.getValue(), userId, replace));
            }
        }
        // success is true only when every label had a manual strategy; saved holds one document
        // per saved record-and-label pair.
        result.put("success", failed.isEmpty());
        result.put("labels", saved);
        if (!failed.isEmpty()) {
            result.put("failed", failed);
        }
        return result;
    }

    /**
     * 策略最近一次任务的结果存储；尚无任务号时为手动打标结果的存储
     */
    private static LabelTaskStorageService resultStorage(DynamicObject policy) {
        // An empty last task number means no task has run yet, so results go to the "hand" index.
        // Once a task runs, reads and hand saves move to that task's index.
        String taskNumber = HRStringUtils.isEmpty(policy.getString("lasttasknumber")) ? TASK_HAND : policy.getString("lasttasknumber");
        return new LabelTaskStorageService(policy.getLong("id"), taskNumber);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> saveLabels(LabelTaskStorageService storage, long policyId, long labelObjectId, Object bizId,
            List<LabelResultEntry> entries, long userId, boolean replace) {
        // The time is formatted as text once, and that one value stamps a new document, each new
        // label and lastUpdateTime.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        List<QFilter> idFilter = new ArrayList<>(1);
        idFilter.add(new QFilter("id", "=", String.valueOf(bizId)));
        // The business id is matched as a string, and at most one stored document is read.
        List<Map<String, Object>> found = storage.getResultList(null, idFilter, 0, 1);
        Map<String, Object> doc = new LinkedHashMap<>(8);
        List<Map<String, Object>> labels = new ArrayList<>(4);
        // A new document gets its id, label object, strategy and createTime only here; an existing
        // document keeps its stored fields, including createTime.
        if (found.isEmpty()) {
            doc.put("id", String.valueOf(bizId));
            doc.put("labelObjectId", labelObjectId);
            doc.put("policyId", policyId);
            doc.put("createTime", now);
            doc.put("isDeleted", false);
        } else {
            doc.putAll(found.get(0));
            // With replace, the old labels are dropped and only the given entries remain.
            // Otherwise the stored labels are kept and new ones are appended after them.
            if (!replace && doc.get("labels") != null) {
                labels.addAll((List<Map<String, Object>>) doc.get("labels"));
            }
        }
        for (LabelResultEntry entry : entries) {
            // A label value already present, whether stored or added earlier in this loop, is
            // skipped, so a value id repeated in the input is written once.
            if (labels.stream().anyMatch(label -> entry.getLabelValueId().equals(label.get("labelValueId")))) {
                continue;
            }
            Map<String, Object> label = new LinkedHashMap<>(8);
            label.put("labelValueId", entry.getLabelValueId());
            label.put("labelValueName", entry.getLabelValueName());
            label.put("labelBizValue", entry.getLabelBizValue());
            label.put("from", FROM_HAND);
            // The entry's own creator and time are used when set; missing ones fall back to the
            // calling user and the current time.
            label.put("creatorId", entry.getCreatorId() == null ? userId : entry.getCreatorId());
            label.put("createTime", entry.getCreateTime() == null ? now : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(entry.getCreateTime()));
            labels.add(label);
        }
        doc.put("labels", labels);
        doc.put("lastUpdateTime", now);
        List<Map<String, Object>> docs = new ArrayList<>(1);
        docs.add(doc);
        // The single merged document is written back through the strategy's storage and also
        // returned as the saved result.
        storage.batchSaveLabelResultByLabel(docs);
        return doc;
    }
}
