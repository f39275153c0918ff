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

    /** The properties whose values differ from the stored row (all set ones for a row not stored yet). */
    public java.util.List<kd.bos.dataentity.metadata.IDataEntityProperty> getBizChangedProperties() {
        java.util.List<kd.bos.dataentity.metadata.IDataEntityProperty> changed = new java.util.ArrayList<>();
        DynamicObject stored = storedRow(row);
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : row.getDataEntityType().getProperties()) {
            Object value = property.getValue(row);
            if (stored == null ? value != null : !java.util.Objects.equals(String.valueOf(value), String.valueOf(property.getValue(stored)))) {
                changed.add(property);
            }
        }
        return changed;
    }

    /** Marks a property as changed or not; the stand-in reads changes from the stored row, so nothing is kept. */
    public void setBizChanged(int ordinal, boolean changed) {
    }

    /** The stored version of a row: of an entity by its id, of an entry row through its stored header. */
    private static DynamicObject storedRow(DynamicObject row) {
        Object pk = row.getPkValue();
        if (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L)) {
            return null;
        }
        if (!(row.getParent() instanceof DynamicObject)) {
            return new DataEntityState(row).getFromDatabase() ? Store.load(row.getDataEntityType().getName(), pk) : null;
        }
        DynamicObject header = storedRow((DynamicObject) row.getParent());
        if (header == null) {
            return null;
        }
        for (DynamicObject stored : header.getDynamicObjectCollection(row.getDataEntityType().getName())) {
            if (pk.equals(stored.getPkValue())) {
                return stored;
            }
        }
        return null;
    }

    /** Whether removed entry rows are kept as removed; the stand-in keeps no removed rows, so nothing is kept. */
    public void setRemovedItems(boolean removed) {
    }

    /** Marks the row as changed by the user; the store saves every row of an entry either way. */
    public void setBizChanged(boolean changed) {
    }

    /** Marks which of the row's fields changed; the store saves every field either way. */
    public void setBizChangeFlags(long[] flags) {
    }
}
