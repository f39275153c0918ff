package kd.hr.hrcs.bussiness.service.label;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.model.label.LabelResultInfo;
import kd.hr.hbp.common.model.ruleengine.PolicyResult;

/**
 * 标签任务处理
 */
public interface ILabelTaskProcessService {

    /**
     * 批量方式获取标签结果
     * @param ruleDataList
     * @param singleDataMap
     * @return
     */
    List<LabelResultInfo> getRuleResultList(Map<Long, List<Map<String, Object>>> ruleDataList, Map<String, List<PolicyResult>> singleDataMap);

    /**
     * 单个方式获取标签结果
     * @param ruleData
     * @param singleData
     * @return
     */
    LabelResultInfo getRuleResult( List<Map<String, Object>> ruleData, Map<String, Object> singleData);

    /**
     * 结束一次任务处理
     */
    void finish();

}
