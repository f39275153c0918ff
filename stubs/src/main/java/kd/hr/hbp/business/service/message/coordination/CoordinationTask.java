// Stand-in for the host's HR base layer: a coordination task runs a batch of task rows through
// fixed steps. The batch is read by its number ("batchNo" in the parameters); for each task
// row, with its id as "taskId", a task that passes validateBusiness goes through doBusiness,
// updateTaskStatus and saveLog. The steps share one request map, which also holds the
// parameters and the batch ("tasks").
package kd.hr.hbp.business.service.message.coordination;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.executor.AbstractTask;

public abstract class CoordinationTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        Map<String, Object> requestMap = new HashMap<>(params);
        DynamicObject[] tasks = getTasksByBatchNo((String) requestMap.get("batchNo"));
        requestMap.put("tasks", tasks);
        for (DynamicObject task : tasks) {
            requestMap.put("taskId", task.getPkValue());
            if (validateBusiness(requestMap)) {
                doBusiness(requestMap);
                updateTaskStatus(requestMap);
                saveLog(requestMap);
            }
        }
    }

    protected abstract boolean validateBusiness(Map<String, Object> requestMap);

    protected abstract void doBusiness(Map<String, Object> requestMap);

    protected abstract void updateTaskStatus(Map<String, Object> requestMap);

    protected abstract DynamicObject[] getTasksByBatchNo(String batchNo);

    protected abstract void saveLog(Map<String, Object> requestMap);
}
