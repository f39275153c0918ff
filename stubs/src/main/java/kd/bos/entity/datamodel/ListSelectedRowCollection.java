// Stand-in for the host platform: the rows picked in a list, as a lookup list returns them to the
// form that opened it.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;

    public ListSelectedRowCollection(List<Object> primaryKeyValues) {
        primaryKeyValues.forEach(pk -> add(new ListSelectedRow(pk)));
    }

    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
    }

    private boolean clearFlag;

    /** Whether the user cleared the selection (picked nothing and confirmed). */
    public boolean isClearFlag() {
        return clearFlag;
    }

    public void setClearFlag(boolean clearFlag) {
        this.clearFlag = clearFlag;
    }
}
