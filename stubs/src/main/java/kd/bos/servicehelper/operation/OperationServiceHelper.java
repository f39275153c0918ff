// Stand-in for the host platform: runs an entity's operation on rows outside a form: "save" saves
// them to the store and "delete" deletes them (an operation of another key whose type in the
// entity's metadata is one of these, too); another operation fails.
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

public class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] rows, OperateOption option) {
        OperationResult result = new OperationResult();
        kd.bos.host.FormMeta meta = kd.bos.host.FormMeta.find(entityNumber);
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
        List<Object> ids = result.getSuccessPkIds();
        Arrays.stream(rows).forEach(row -> ids.add(row.getPkValue()));
        return result;
    }
}
