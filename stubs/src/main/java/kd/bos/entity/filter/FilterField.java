// Stand-in for the host platform: a field of an entity as a filter names it, with the path a
// query takes to it (an entry field is reached through its entry).
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

public class FilterField {

    private final String fullFieldName;

    private FilterField(String fullFieldName) {
        this.fullFieldName = fullFieldName;
    }

    /** The field named by a key ("field" or "field.subfield"); null when the entity has none. */
    public static FilterField create(MainEntityType entityType, String fieldName) {
        String head = fieldName.split("\\.")[0];
        IDataEntityProperty property = entityType.findProperty(head);
        if (property == null) {
            return null;
        }
        boolean inEntry = property.getParent() instanceof EntryType && entityType.getProperty(head) == null;
        return new FilterField(inEntry ? property.getParent().getName() + "." + fieldName : fieldName);
    }

    public String getFullFieldName() {
        return fullFieldName;
    }
}
