// Stand-in for the host platform: the design of an entity as the designer hands it over (a list
// of item maps: the entity first, then its fields with Id, Key, Name) and its filter columns.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadataUtil {

    public static EntityMetadata getEntityMetadata(List<Map<String, Object>> context) {
        EntityMetadata metadata = new EntityMetadata(context.isEmpty() ? null : (String) context.get(0).get("Key"));
        for (int i = 1; i < context.size(); i++) {
            Map<String, Object> item = context.get(i);
            Field field = new Field();
            field.setId((String) item.get("Id"));
            field.setKey((String) item.get("Key"));
            field.setName(item.get("Name") == null ? null : new LocaleString(String.valueOf(item.get("Name"))));
            metadata.getItems().add(field);
        }
        return metadata;
    }

    /** A column per field of the design (its key and name), for conditions comparing with a field. */
    public List<Map<String, Object>> getFilterColumns(EntityMetadata metadata) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (EntityItem<?> item : metadata.getItems()) {
            if (item instanceof Field) {
                Map<String, Object> column = new LinkedHashMap<>();
                column.put("fieldName", ((Field) item).getKey());
                column.put("fieldCaption", ((Field) item).getName() == null ? ((Field) item).getKey() : ((Field) item).getName().toString());
                columns.add(column);
            }
        }
        return columns;
    }
}
