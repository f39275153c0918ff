// Stand-in for the host platform: the data entity type of a plain class (named after the class).
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {

    private OrmUtils() {
    }

    public static DynamicObjectType getDataEntityType(Class<?> type) {
        return new DynamicObjectType(type.getSimpleName());
    }
}
