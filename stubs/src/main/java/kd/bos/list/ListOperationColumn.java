// Stand-in for the host platform: the operation column of a list: per row, buttons running operations.
package kd.bos.list;

import java.util.List;

public class ListOperationColumn implements IListColumn {

    private final String key;
    private final List<String> operationKeys;

    public ListOperationColumn(String key, List<String> operationKeys) {
        this.key = key;
        this.operationKeys = operationKeys;
    }

    @Override
    public String getKey() {
        return key;
    }

    public List<String> getOperationKeys() {
        return operationKeys;
    }
}
