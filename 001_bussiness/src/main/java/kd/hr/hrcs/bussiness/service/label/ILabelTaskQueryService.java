/*
 * Supplies a label task's business data: the record count, record ids page by page, and label
 * object field values for one or many records.
 */
package kd.hr.hrcs.bussiness.service.label;

import java.util.List;
import java.util.Map;

/**
 * 标签任务查询服务：标签对象的业务数据
 */
public interface ILabelTaskQueryService {

    /**
     * 需打标的业务数据总数
     */
    int getBizIdCount();

    /**
     * 分页获取业务数据ID，每行 {id: String}
     */
    List<Map<String, Object>> getBizIds(int start, int limit);

    /**
     * 业务数据的标签对象字段值
     */
    List<Map<String, Object>> getLabelObjectFieldParams(Long pkId);

    List<Map<String, Object>> getLabelObjectFieldParams(List<Long> pkIds);
}
