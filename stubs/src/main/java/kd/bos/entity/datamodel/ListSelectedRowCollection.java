// Stand-in for the host platform: the rows picked in a list, as a lookup list returns them to the
// form that opened it.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class ListSelectedRowCollection {

    private final List<Object> primaryKeyValues;

    public ListSelectedRowCollection(List<Object> primaryKeyValues) {
        this.primaryKeyValues = new ArrayList<>(primaryKeyValues);
    }

    public Object[] getPrimaryKeyValues() {
        return primaryKeyValues.toArray();
    }

    @Override
    public String toString() {
        return primaryKeyValues.toString();
    }
}
