// Stand-in for the host platform: loads data rows by id (from the store) with an entity type.
package kd.bos.data;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class BusinessDataReader {

    private BusinessDataReader() {
    }

    /** The rows of the ids in the ids' order; an id without a row is left out. */
    public static DynamicObject[] load(Object[] ids, DynamicObjectType type, Boolean loadReferenceData) {
        List<DynamicObject> rows = new ArrayList<>(ids.length);
        for (Object id : ids) {
            DynamicObject row = Store.load(type.getName(), id);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }
}
