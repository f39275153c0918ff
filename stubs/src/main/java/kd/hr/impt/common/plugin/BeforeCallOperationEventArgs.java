// Stand-in for the host's HR import/export layer: the operation about to save the imported bills: its options per
// entity and the run's custom parameters.
package kd.hr.impt.common.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.OperateOption;

public class BeforeCallOperationEventArgs {

    private final Map<String, OperateOption> operateOptions;
    private final ConcurrentHashMap<String, Object> customParams;

    public BeforeCallOperationEventArgs(Map<String, OperateOption> operateOptions, ConcurrentHashMap<String, Object> customParams) {
        this.operateOptions = operateOptions;
        this.customParams = customParams;
    }

    public Map<String, OperateOption> getOperateOptions() {
        return operateOptions;
    }

    public ConcurrentHashMap<String, Object> getCustomParams() {
        return customParams;
    }
}
