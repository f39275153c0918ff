// Stand-in for the host's HR base layer: copies the values of the properties two rows share
// (not the primary key, not entries).
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public final class HRDynamicObjectUtils {

    private HRDynamicObjectUtils() {
    }

    public static void copy(DynamicObject source, DynamicObject target) {
        IDataEntityProperty pk = target.getDataEntityType().getPrimaryKey();
        for (IDataEntityProperty property : target.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (property == pk || property instanceof DynamicCollectionProperty || !source.containsProperty(name)) {
                continue;
            }
            target.set(name, source.getRaw(name));
        }
    }
}
