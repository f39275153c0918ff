// Stand-in for the host platform: runs an entity's operation on rows outside a form: "save" saves
// them to the store and "delete" deletes them (an operation of another key whose type in the
// entity's metadata is one of these, too); another operation fails. The operation plug-ins bound
// to the operation in the metadata are then called with its option and rows.
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.host.Store;

public class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] rows, OperateOption option) {
        OperationResult result = new OperationResult();
        kd.bos.host.FormMeta meta = kd.bos.host.FormMeta.find(entityNumber);
        List<String> plugins = meta == null ? List.of() : meta.getOperationPlugins(operationKey);
        operationKey = meta == null ? operationKey : meta.getOperationType(operationKey);
        if ("save".equals(operationKey)) {
            Store.save(rows);
        } else if ("delete".equals(operationKey)) {
            Store.delete(entityNumber, Arrays.stream(rows).map(DynamicObject::getPkValue).collect(Collectors.toList()));
        } else {
            result.setSuccess(false);
            result.setMessage("Operation " + operationKey + " of " + entityNumber + " is not carried out by the stand-in");
            return result;
        }
        for (String className : plugins) {
            AbstractOperationServicePlugIn plugin;
            try {
                plugin = (AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Operation plug-in " + className + " cannot be created", e);
            }
            plugin.setOption(option);
            // Only afterExecuteOperationTransaction runs here and no validator is added; the
            // platform also calls earlier events such as onAddValidators and
            // beforeExecuteOperationTransaction.
            plugin.afterExecuteOperationTransaction(new AfterOperationArgs(rows));
        }
        List<Object> ids = result.getSuccessPkIds();
        Arrays.stream(rows).forEach(row -> ids.add(row.getPkValue()));
        return result;
    }
}
