// Stand-in for the host platform: reads a form's design metadata by its id (the form's number
// here) from the form's metadata file: a FieldAp per field, an EntryAp per entry and a ControlAp
// per control; the model type by the form's type.
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.FormMeta;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;

public class MetadataReader {

    public MetadataReader(boolean readRuntime) {
    }

    public Object readMeta(String id, IDataEntityType metaType) {
        FormMeta meta = FormMeta.get(id);
        FormMetadata form = new FormMetadata();
        form.setModelType("bill".equals(meta.getType()) ? "BillFormModel" : "basedata".equals(meta.getType()) ? "BaseFormModel" : "DynamicFormModel");
        MainEntityType type = meta.getEntityType();
        for (IDataEntityProperty property : type.getProperties()) {
            if (property == type.getPrimaryKey()) {
                continue;
            }
            ControlAp<?> item = property instanceof EntryProp ? new EntryAp() : new FieldAp();
            item.setId(property.getName());
            item.setKey(property.getName());
            item.setName(property.getDisplayName() == null ? new LocaleString(property.getName()) : new LocaleString(property.getDisplayName().toString()));
            form.getItems().add(item);
        }
        meta.getControls().keySet().forEach(key -> {
            ControlAp<?> item = new ControlAp<>();
            item.setId(key);
            item.setKey(key);
            item.setName(new LocaleString(key));
            form.getItems().add(item);
        });
        return form;
    }

    public MetadataReader() {
    }

    /** The design id of a number (t_meta_entitydesign), null when there is none. */
    public String loadIdByNumber(String number, MetaCategory category) {
        return MetadataDao.getIdByNumber(number, category);
    }
}
