// Stand-in for the host's HR base layer: finds the property a field path names in an entity
// ("field", "ref.field", "ref.ref2.field", "ref.id"), following base-data references.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

public class QueryEntityUtil {

    private QueryEntityUtil() {
    }

    /** The property the first segment of the path names (the reference for "ref.field"). */
    public static IDataEntityProperty findProperty(MainEntityType type, String path) {
        return type.findProperty(path.split("\\.")[0]);
    }

    /** The property at the end of the path; null when a segment names nothing. */
    public static IDataEntityProperty getFieldProperty(MainEntityType type, String path) {
        String[] segments = path.split("\\.");
        MainEntityType current = type;
        for (int i = 0; i < segments.length; i++) {
            IDataEntityProperty property = "id".equals(segments[i]) && current.findProperty("id") == null
                    ? current.getPrimaryKey() : current.findProperty(segments[i]);
            if (property == null || i == segments.length - 1) {
                return property;
            }
            if (!(property instanceof BasedataProp)) {
                return null;
            }
            current = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
        }
        return null;
    }

    /** The plain property at the end of the path (its parent is the entity that holds it). */
    public static IDataEntityProperty getSimpleProperty(MainEntityType type, String path) {
        IDataEntityProperty property = getFieldProperty(type, path);
        return property instanceof BasedataProp ? null : property;
    }
}
