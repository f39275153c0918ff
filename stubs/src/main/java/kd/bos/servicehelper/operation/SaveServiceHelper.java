// Stand-in for the host platform: saves rows to the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] rows) {
        return Store.save(rows);
    }

    public static void update(DynamicObject[] rows) {
        Store.save(rows);
    }

    /**
     * The type is ignored here, unlike the platform, which saves the rows as that type.
     */
    public static Object[] save(kd.bos.dataentity.metadata.IDataEntityType type, DynamicObject[] rows) {
        return save(rows);
    }
}
