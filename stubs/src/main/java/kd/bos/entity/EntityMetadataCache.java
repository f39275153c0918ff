// Stand-in for the host platform: entity types, read from metadata/<number>.json on the class
// path (see kd.bos.host.FormMeta).
package kd.bos.entity;

import kd.bos.host.FormMeta;

public class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String number) {
        return FormMeta.get(number).getEntityType();
    }

    /** The entity type with only the properties named; the stand-in gives the whole type. */
    public static kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getSubDataEntityType(String number, java.util.Set<String> properties) {
        return getDataEntityType(number);
    }

    /** The entity type by its id; entity ids are their numbers here (bos_entityobject). */
    public static MainEntityType getDataEntityTypeById(String id) {
        return getDataEntityType(id);
    }
}
