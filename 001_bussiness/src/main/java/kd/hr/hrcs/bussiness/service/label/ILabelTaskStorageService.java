/*
 * Declares the storage contract for label task data kept in an index. It covers saving the ids to
 * process in split groups, fetching unprocessed rows per group, saving label results, creating and
 * deleting indexes, and paged queries with counts. The constants fix the index region and type
 * name, the name prefixes for result and id indexes, and the document keys.
 */
package kd.hr.hrcs.bussiness.service.label;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.label.LabelResultInfo;

/**
 * 标签任务存储服务
 */
public interface ILabelTaskStorageService {
    /**
     * Region, type name and the two prefixes are the parts implementations combine into the result
     * and id index names.
     */
    String INDEX_REGIN = "hr";
    String INDEX_TYPE_NAME = "t_data";
    String INDEX_NAME_PRE = "hrcs_label_";
    String INDEX_NAME_ID_PRE = "hrcs_label_id_";

    /**
     * Document keys of the saved id records. KEY_SPLIT_NO holds the group number matched by
     * getProcessDataList's splitNo, and KEY_IS_PROCESS records whether a row has been handled.
     */
    String KEY_ID = "id";
    String KEY_SPLIT_NO = "splitno";
    String KEY_IS_PROCESS = "isprocess";

    /**
     * Number of split groups the id records are divided into.
     */
    int SPLIT_CNT = 3;

    /**
     * 获取索引名称
     * @return
     */
    String getLabelIndexName();
    String getLabelIdIndexName();

    /**
     * 批量保存获取的数据
     * @param idList
     * @return
     */
    boolean saveIdList(List<Map<String, Object>> idList, String taskNumber);

    boolean saveIdList(List<Map<String, Object>> idList, String taskNumber, int suiteNo);
    /**
     * 获得未处理的数据
     * @param splitNo 分组
     * @param size 大小
     * @return
     */
    List<Map<String, Object>> getProcessDataList(Integer splitNo, int size);

    /**
     * 批量保存标签结果
     * @param labelResultItemList
     * @return
     */
    boolean batchSaveLabelResult(List<LabelResultInfo> labelResultItemList);

    boolean batchSaveLabelResult(List<LabelResultInfo> labelResultItemList, String taskNumber);


    boolean batchSaveLabelResultByLabel(List<Map<String, Object>> dataMapList);

    /**
     * 创建标签索引
     * @param delExists
     */
    void createLabelIndex(boolean delExists);

    /**
     * 根据条件获取数据列表：支持分页数据
     * @param outFields
     * @param qFilters
     * @param pageStart
     * @param pageSize
     * @return
     */
    List<Map<String, Object>> getResultList(String[] outFields, List<QFilter> qFilters, int pageStart, int pageSize);
    List<Map<String, Object>> getResultList(String[] outFields, List<QFilter> qFilters, String docType, int pageStart, int pageSize);
    List<Map<String, Object>> getAllResultList(String[] outFields, List<QFilter> qFilters, String taskNumber, int pageStart, int pageSize);

    /**
     * 根据条件获取数据总数量
     * @param qFilters
     * @return
     */
    int getCount(List<QFilter> qFilters);
    int getAllCount(List<QFilter> qFilters);

    /**
     * 删除索引
     * @param indexName
     */
    void deleteIndex(String indexName);

    /**
     * 删除数据；会根据ID批量删除
     * @param idList
     */
    void deleteByIds(List<Object> idList);
}
