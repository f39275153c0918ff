// Stand-in for the host platform: the data entity type of a plain class (named after the class), and
// clones of a data entity with its entries.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public final class OrmUtils {

    private OrmUtils() {
    }

    public static DynamicObjectType getDataEntityType(Class<?> type) {
        return new DynamicObjectType(type.getSimpleName());
    }

    /** A copy of the row and its entry rows; clearPrimaryKeyValue clears the copy's own id. */
    public static Object clone(DynamicObject row, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = Store.copyOf(row);
        if (clearPrimaryKeyValue && copy.getDataEntityType().getPrimaryKey() != null) {
            copy.set(copy.getDataEntityType().getPrimaryKey(), null);
        }
        return copy;
    }
}
