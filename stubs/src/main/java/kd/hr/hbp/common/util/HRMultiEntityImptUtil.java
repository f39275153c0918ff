// Stand-in for the host's HR base layer: helpers of multi-entity import templates. A field can be
// imported when it has a key and is not the entity's key; a template imports the field keys its
// tree rows flag as imported.
package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.commonfield.Field;

public class HRMultiEntityImptUtil {

    private HRMultiEntityImptUtil() {
    }

    public static boolean isValid(Field field) {
        return field.getKey() != null && !field.getKey().isEmpty() && !"id".equals(field.getKey());
    }

    /** Whether the property is one of the fields of the metadata items. */
    public static boolean isPropertyImport(List<EntityItem<?>> items, IDataEntityProperty property) {
        return items.stream().anyMatch(item -> item instanceof Field && property.getName().equals(((Field) item).getKey()));
    }

    /** Offers the entity's imported fields (and its key) in the combo, valued ",key," as unique values are kept. */
    public static void loadImportField4Combo(String entityNumber, ComboEdit combo, Map<String, Boolean> importField) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<ComboItem> items = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof PKFieldProp || !(property instanceof EntryProp) && Boolean.TRUE.equals(importField.get(property.getName()))) {
                items.add(new ComboItem(new LocaleString(property.getDisplayName().getLocaleValue()), "," + property.getName() + ","));
            }
        }
        combo.setComboItems(items);
    }
}
