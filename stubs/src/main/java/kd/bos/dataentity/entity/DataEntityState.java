// Stand-in for the host platform: the state of a data row; it comes from the database when the
// store holds a row of its entity with its id.
package kd.bos.dataentity.entity;

import kd.bos.host.Store;

public class DataEntityState {

    private final DynamicObject row;

    public DataEntityState(DynamicObject row) {
        this.row = row;
    }

    public boolean getFromDatabase() {
        Object pk = row.getPkValue();
        if (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L)) {
            return false;
        }
        return Store.load(row.getDataEntityType().getName(), pk) != null;
    }
}
