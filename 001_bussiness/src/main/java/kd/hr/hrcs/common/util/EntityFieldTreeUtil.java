package kd.hr.hrcs.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

/**
 * Helpers of the entity field trees (fields of an entity and of its entries, named
 * "entity.field" or "entity.entry.field").
 */
public class EntityFieldTreeUtil {

    private EntityFieldTreeUtil() {
    }

    /**
     * The display name of a field path "entity[.entry].field": the names of the entries on the way
     * and the field's, joined by "."; with containsEntity the entity's name leads. A segment the
     * entity does not know shows as it is.
     */
    public static String getDisplayNameContainsEntry(String fieldPath, Boolean containsEntity) {
        String[] split = fieldPath.split("\\.");
        // split[0] must name an entity the cache knows. With containsEntity true, a null type
        // fails at getDisplayName.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(split[0]);
        List<String> names = new ArrayList<>();
        if (Boolean.TRUE.equals(containsEntity)) {
            names.add(type.getDisplayName() == null ? split[0] : type.getDisplayName().toString());
        }
        for (int i = 1; i < split.length; i++) {
            IDataEntityProperty property = type == null ? null : type.getProperty(split[i]);
            names.add(property == null || property.getDisplayName() == null ? split[i] : property.getDisplayName().toString());
            // Only an entry leads deeper. After a plain field, the remaining segments are not
            // looked up and show as they are. For "e.f.g" with f a plain field, the result is f's
            // display name, then "g".
            type = property instanceof EntryProp ? ((EntryProp) property).getItemType() : null;
        }
        return String.join(".", names);
    }
}
