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
}
