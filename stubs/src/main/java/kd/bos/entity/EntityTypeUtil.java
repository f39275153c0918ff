// Stand-in for the host platform: the columns a filter grid offers for an entity. Each column
// is {fieldName, fieldCaption, entityId (the entity), entryEntity (the entity, or the entry the
// field is in)}; a reference gives its number and name columns.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityTypeUtil {

    private static final EntityTypeUtil INSTANCE = new EntityTypeUtil();

    public static EntityTypeUtil getInstance() {
        return INSTANCE;
    }

    public List<Map<String, Object>> getFilterColumns(MainEntityType entityType) {
        List<Map<String, Object>> columns = new ArrayList<>();
        addColumns(columns, entityType, entityType, "", entityType.getName());
        return columns;
    }

    private void addColumns(List<Map<String, Object>> columns, MainEntityType entity, DynamicObjectType type, String prefix, String owner) {
        for (IDataEntityProperty property : type.getProperties()) {
            String name = prefix + property.getName();
            if (property == type.getPrimaryKey() || "seq".equals(property.getName())) {
                continue;
            }
            if (property instanceof EntryProp) {
                addColumns(columns, entity, ((DynamicCollectionProperty) property).getItemType(), name + ".", property.getName());
            } else if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
                columns.add(column(entity, name + ".number", property.getDisplayName() + ".number", owner));
                columns.add(column(entity, name + ".name", property.getDisplayName() + ".name", owner));
            } else {
                columns.add(column(entity, name, property.getDisplayName().toString(), owner));
            }
        }
    }

    private Map<String, Object> column(MainEntityType entity, String fieldName, String caption, String owner) {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("fieldName", fieldName);
        column.put("fieldCaption", caption);
        column.put("entityId", entity.getName());
        column.put("entryEntity", owner);
        return column;
    }

    /** The filter columns of an entity (the flags: the host's column kinds, all taken here). */
    public List<Map<String, Object>> createFilterColumns(kd.bos.dataentity.metadata.IDataEntityType entityType,
            boolean withEntry, boolean withSub) {
        return getFilterColumns((MainEntityType) entityType);
    }

    /** The filter columns of an entity, each with the compare types it offers (all groups). */
    public List<Map<String, Object>> createFilterColumns(kd.bos.dataentity.metadata.IDataEntityType entityType, boolean withEntry) {
        List<Map<String, Object>> columns = getFilterColumns((MainEntityType) entityType);
        List<kd.bos.entity.filter.CompareTypeDto> types = kd.bos.entity.filter.FilterUtil.getCompareTypeDtos(
                kd.bos.entity.filter.FilterMetadata.get().getCompareTypes("0,1,2,3,4"));
        columns.forEach(column -> column.put("compareTypes", types));
        return columns;
    }

    /** The compare types a kind of field offers (the flags: the host's kinds, all kept here). */
    public static List<kd.bos.entity.filter.CompareType> setCompareTypes(List<kd.bos.entity.filter.CompareType> compareTypes,
            boolean basedata, boolean withName, boolean multi) {
        return new ArrayList<>(compareTypes);
    }
}
