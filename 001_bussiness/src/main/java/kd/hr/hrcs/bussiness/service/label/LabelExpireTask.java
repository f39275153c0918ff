/*
 * Scheduled task that fetches expired label strategies and, for each one with a recorded last task
 * number, deletes the label result index of that strategy and task. Strategies without a task
 * number are only logged.
 */
package kd.hr.hrcs.bussiness.service.label;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 标签数据过期，删除索引任务
 *
 */
public class LabelExpireTask extends AbstractTask {
    private final static Log LOGGER = LogFactory.getLog(LabelExpireTask.class);
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //获取过期的策略，删除其最近一次任务的索引
        DynamicObject[] strategyObjects = LblStrategyServiceHelper.getExpireStrategy();
        LOGGER.info("LabelExpireTask-delete,count:{}", strategyObjects.length);
        for (DynamicObject obj : strategyObjects) {
            final long id = obj.getLong("id");
            final String taskNumber = obj.getString("lasttasknumber");

            // The storage service is built from the strategy id and task number so
            // getLabelIndexName resolves that task's index. An empty task number skips deletion.
            if(!HRStringUtils.isEmpty(taskNumber)) {
                final LabelTaskStorageService labelTaskStorageService = new LabelTaskStorageService(id, taskNumber);
                labelTaskStorageService.deleteIndex(labelTaskStorageService.getLabelIndexName());
            }
            LOGGER.info("LabelExpireTask-delete,id:{},taskNum:{}", id, taskNumber);
        }
    }
}
