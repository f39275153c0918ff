// Host stand-in: rows to and from the session file's JSON, and their one-line printout.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.MulBasedataProp;

public final class Rows {

    private Rows() {
    }

    /**
     * A row from a JSON object: references by id, an entry as a list of row objects, a
     * multi-select reference as a list of ids, a multi-language text as a string or a
     * {language: text} object.
     */
    @SuppressWarnings("unchecked")
    public static DynamicObject fromJson(DynamicObjectType type, Map<String, Object> json) {
        DynamicObject row = new DynamicObject(type);
        for (Map.Entry<String, Object> field : json.entrySet()) {
            IDataEntityProperty property = type.getProperty(field.getKey());
            if (property instanceof DynamicCollectionProperty) {
                setCollection(row, (DynamicCollectionProperty) property, (Collection<Object>) field.getValue());
            } else {
                row.set(field.getKey(), field.getValue());
            }
        }
        return row;
    }

    /** Fills an entry (JSON objects) or a multi-select reference (ids or rows). */
    @SuppressWarnings("unchecked")
    public static void setCollection(DynamicObject row, DynamicCollectionProperty property, Collection<?> items) {
        DynamicObjectCollection rows = row.getDynamicObjectCollection(property.getName());
        rows.clear();
        if (items == null) {
            return;
        }
        for (Object item : items) {
            if (property instanceof MulBasedataProp) {
                rows.addNew().set("fbasedataid", item);
            } else {
                DynamicObject entryRow = item instanceof DynamicObject ? (DynamicObject) item
                        : fromJson(property.getItemType(), (Map<String, Object>) item);
                entryRow.setParent(row);
                if (entryRow.containsProperty("seq") && entryRow.getInt("seq") == 0) {
                    entryRow.set("seq", rows.size() + 1);
                }
                rows.add(entryRow);
            }
        }
    }

    /** The ids that the rows of a multi-select reference point at. */
    public static List<Object> refIds(DynamicObjectCollection items) {
        List<Object> ids = new ArrayList<>();
        items.forEach(item -> ids.add(Values.plain(item.getRaw("fbasedataid"))));
        return ids;
    }

    /** One line: every property, references as ids, entries as lists of rows. */
    public static String print(DynamicObject row) {
        List<String> parts = new ArrayList<>();
        for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
            Object value = row.getRaw(property.getName());
            if (property instanceof MulBasedataProp) {
                parts.add(property.getName() + "=" + refIds((DynamicObjectCollection) value));
            } else if (value instanceof DynamicObjectCollection) {
                List<String> items = new ArrayList<>();
                ((DynamicObjectCollection) value).forEach(item -> items.add(print(item)));
                parts.add(property.getName() + "=" + items);
            } else {
                parts.add(property.getName() + "=" + Values.format(Values.plain(value)));
            }
        }
        return String.join(", ", parts).isEmpty() ? "{}" : "{" + String.join(", ", parts) + "}";
    }
}
