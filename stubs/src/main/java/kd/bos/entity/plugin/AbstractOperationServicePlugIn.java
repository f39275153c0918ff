// Stand-in for the host platform: the base of an operation plug-in, bound to an entity's operation
// in its metadata ("opPlugins"); the operation service gives it the operation's option and calls it
// once the rows are saved or deleted.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.AfterOperationArgs;

public abstract class AbstractOperationServicePlugIn {

    private OperateOption option;

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
