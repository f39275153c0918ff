/*
 * Keeps the data of one label task in two search indexes whose names are built from policyId and
 * taskNumber. The ID index holds the business ids to process, each with a split group and a
 * processed flag. The result index holds one document per labelled object, with its label entries
 * and display fields. A caller creates both indexes with createLabelIndex, stores ids with
 * saveIdList, pulls unprocessed ids per group with getProcessDataList, and writes results through
 * batchSaveLabelResult. The read methods page through the result index and can trim each row to
 * the requested fields.
 */
package kd.hr.hrcs.bussiness.service.label;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.host.SearchIndexes;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.label.LabelResultEntry;
import kd.hr.hbp.common.model.label.LabelResultInfo;

/**
 * 标签任务存储服务：一个策略任务的两个索引
 * hrcs_label_id_策略_任务：待处理的业务数据ID（id, splitno, isprocess "0"/"1"）
 * hrcs_label_策略_任务：标签结果（id, labelObjectId, policyId, createTime, lastUpdateTime, isDeleted, labels, 显示字段）
 */
public class LabelTaskStorageService implements ILabelTaskStorageService {

    /**
     * A docType of this value, or null, leaves the label-source filter out of getResultList.
     */
    private static final String DOC_TYPE_ALL = "all";

    /**
     * policyId and taskNumber are final and fix both index names, so an instance always addresses
     * the same pair of indexes.
     */
    private final Long policyId;

    private final String taskNumber;

    /**
     * Neither argument is checked; a null value becomes the text "null" inside the index names.
     */
    public LabelTaskStorageService(Long policyId, String taskNumber) {
        this.policyId = policyId;
        this.taskNumber = taskNumber;
    }

    @Override
    public String getLabelIndexName() {
        // For policyId 12 and taskNumber "T01" this gives INDEX_NAME_PRE followed by "12_T01"; the
        // ID index uses the same suffix with its own prefix.
        return INDEX_NAME_PRE + policyId + "_" + taskNumber;
    }

    @Override
    public String getLabelIdIndexName() {
        return INDEX_NAME_ID_PRE + policyId + "_" + taskNumber;
    }

    /**
     * 保存ID的处理标记：isProcess "0" 未处理，"1" 已处理
     */
    @Override
    public boolean saveIdList(List<Map<String, Object>> idList, String isProcess) {
        List<Map<String, Object>> docs = new ArrayList<>(idList.size());
        for (Map<String, Object> idMap : idList) {
            Map<String, Object> doc = new LinkedHashMap<>(4);
            // The id is stored as text, and a map without KEY_ID yields the string "null".
            doc.put(KEY_ID, String.valueOf(idMap.get(KEY_ID)));
            // Every document of the batch gets the same flag, and this overload writes no split
            // number.
            doc.put(KEY_IS_PROCESS, isProcess);
            docs.add(doc);
        }
        // All documents go in a single upsert call, and the method has no path that returns false.
        SearchIndexes.upsert(getLabelIdIndexName(), docs);
        return true;
    }

    /**
     * 保存ID并按ID分到 splitCount 个组（0..splitCount-1）
     */
    @Override
    public boolean saveIdList(List<Map<String, Object>> idList, String isProcess, int splitCount) {
        List<Map<String, Object>> docs = new ArrayList<>(idList.size());
        for (Map<String, Object> idMap : idList) {
            String id = String.valueOf(idMap.get(KEY_ID));
            Map<String, Object> doc = new LinkedHashMap<>(4);
            doc.put(KEY_ID, id);
            // floorMod keeps the group in 0..splitCount-1 even for a negative hashCode, and
            // Math.max turns a splitCount of zero or less into one group (always 0). For example,
            // id "100" has String.hashCode 48625, and floorMod(48625, 4) puts it in group 1.
            doc.put(KEY_SPLIT_NO, Math.floorMod(id.hashCode(), Math.max(splitCount, 1)));
            doc.put(KEY_IS_PROCESS, isProcess);
            docs.add(doc);
        }
        SearchIndexes.upsert(getLabelIdIndexName(), docs);
        return true;
    }

    @Override
    public List<Map<String, Object>> getProcessDataList(Integer splitNo, int size) {
        List<QFilter> filters = new ArrayList<>(2);
        // The search filters on split group and on the "0" flag, always starting at offset 0, so
        // ids must be re-saved with "1" before the next call or the same page comes back.
        filters.add(new QFilter(KEY_SPLIT_NO, "=", splitNo));
        filters.add(new QFilter(KEY_IS_PROCESS, "=", "0"));
        return SearchIndexes.search(getLabelIdIndexName(), filters, 0, size);
    }

    @Override
    public boolean batchSaveLabelResult(List<LabelResultInfo> labelResultItemList) {
        // With a null source the label entries carry from = null, so they match no getResultList
        // docType filter other than null or "all".
        return batchSaveLabelResult(labelResultItemList, null);
    }

    /**
     * 保存标签结果，from：结果来源（如 "RULE"）
     */
    @Override
    public boolean batchSaveLabelResult(List<LabelResultInfo> labelResultItemList, String from) {
        List<Map<String, Object>> docs = new ArrayList<>(labelResultItemList.size());
        for (LabelResultInfo info : labelResultItemList) {
            Map<String, Object> doc = new LinkedHashMap<>(16);
            doc.put("id", String.valueOf(info.getId()));
            doc.put("labelObjectId", info.getLabelObjectId());
            // An item without its own policy id takes this instance's policyId.
            doc.put("policyId", info.getPolicyId() == null ? policyId : info.getPolicyId());
            // createTime uses the JVM's default zone and becomes "" when null, while
            // lastUpdateTime is ISO UTC with milliseconds and falls back to the current time.
            doc.put("createTime", formatTime(info.getCreateTime()));
            doc.put("lastUpdateTime", formatUtc(info.getLastUpdateTime() == null ? new Date() : info.getLastUpdateTime()));
            // Each save writes isDeleted false, so re-saving a result clears the flag.
            doc.put("isDeleted", false);
            // getLabelResult is sized and iterated directly, so each info must return a non-null
            // list.
            List<Map<String, Object>> labels = new ArrayList<>(info.getLabelResult().size());
            for (LabelResultEntry entry : info.getLabelResult()) {
                Map<String, Object> label = new LinkedHashMap<>(8);
                label.put("labelValueId", entry.getLabelValueId());
                label.put("labelValueName", entry.getLabelValueName());
                label.put("labelBizValue", entry.getLabelBizValue());
                // Every label entry in the whole batch gets the same source value.
                label.put("from", from);
                label.put("creatorId", entry.getCreatorId());
                label.put("createTime", formatTime(entry.getCreateTime()));
                labels.add(label);
            }
            doc.put("labels", labels);
            // The display fields are added last, so a display field named "id", "labels" or
            // "isDeleted" replaces the value set above.
            doc.putAll(info.getDisplayFields());
            docs.add(doc);
        }
        SearchIndexes.upsert(getLabelIndexName(), docs);
        return true;
    }

    @Override
    public boolean batchSaveLabelResultByLabel(List<Map<String, Object>> dataMapList) {
        // The maps are written as they come, with no id conversion, default time or isDeleted
        // flag.
        SearchIndexes.upsert(getLabelIndexName(), dataMapList);
        return true;
    }

    @Override
    public void createLabelIndex(boolean delExists) {
        // delExists applies to both indexes; the result index is created first, then the ID index.
        SearchIndexes.create(getLabelIndexName(), delExists);
        SearchIndexes.create(getLabelIdIndexName(), delExists);
    }

    @Override
    public List<Map<String, Object>> getResultList(String[] outFields, List<QFilter> qFilters, int pageStart, int pageSize) {
        return select(getLabelIndexName(), outFields, qFilters, pageStart, pageSize);
    }

    @Override
    public List<Map<String, Object>> getResultList(String[] outFields, List<QFilter> qFilters, String docType, int pageStart, int pageSize) {
        // Copying the list keeps the caller's filters unchanged when the source filter is added;
        // qFilters must not be null.
        List<QFilter> filters = new ArrayList<>(qFilters);
        if (docType != null && !DOC_TYPE_ALL.equals(docType)) {
            // labels.from matches documents that have at least one label entry from this source.
            filters.add(new QFilter("labels.from", "=", docType));
        }
        return select(getLabelIndexName(), outFields, filters, pageStart, pageSize);
    }

    @Override
    public List<Map<String, Object>> getAllResultList(String[] outFields, List<QFilter> qFilters, String taskNumber, int pageStart, int pageSize) {
        // The taskNumber parameter shadows the field, so this reads the result index of any task
        // of the same policy.
        return select(INDEX_NAME_PRE + policyId + "_" + taskNumber, outFields, qFilters, pageStart, pageSize);
    }

    @Override
    public int getCount(List<QFilter> qFilters) {
        return SearchIndexes.count(getLabelIndexName(), qFilters);
    }

    @Override
    public int getAllCount(List<QFilter> qFilters) {
        // The same filters are counted in both indexes and summed, for example 30 results plus 100
        // ids gives 130.
        return SearchIndexes.count(getLabelIndexName(), qFilters) + SearchIndexes.count(getLabelIdIndexName(), qFilters);
    }

    @Override
    public void deleteIndex(String indexName) {
        // Deletes whichever index is named, not only this task's.
        SearchIndexes.delete(indexName);
    }

    @Override
    public void deleteByIds(List<Object> idList) {
        // Only the result index is touched; the ID index keeps its entries.
        SearchIndexes.deleteDocuments(getLabelIndexName(), idList);
    }

    /**
     * 只保留要输出的字段；"labels.xxx" 保留 labels
     */
    private static List<Map<String, Object>> select(String index, String[] outFields, List<QFilter> qFilters, int start, int size) {
        // Paging is applied by the search, and trimming happens afterwards in memory on that page.
        List<Map<String, Object>> rows = SearchIndexes.search(index, qFilters, start, size);
        if (outFields == null || outFields.length == 0) {
            return rows;
        }
        List<Map<String, Object>> result = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            Map<String, Object> out = new LinkedHashMap<>(outFields.length);
            for (String field : outFields) {
                // A dotted field keeps the key before its first dot, so "labels.labelValueId"
                // keeps the whole labels list. A requested key absent from the row is skipped, and
                // the output order follows outFields.
                String key = field.contains(".") ? field.substring(0, field.indexOf('.')) : field;
                if (row.containsKey(key)) {
                    out.put(key, row.get(key));
                }
            }
            result.add(out);
        }
        return result;
    }

    private static String formatTime(Date date) {
        // SimpleDateFormat holds mutable state, so a new one is built on every call instead of
        // being shared.
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    private static String formatUtc(Date date) {
        // The literal 'Z' is correct only because the next line sets the zone to UTC; date must
        // not be null, which is why the caller substitutes the current time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
