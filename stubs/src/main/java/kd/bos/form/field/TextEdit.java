// Stand-in for the host platform: the control of a text field.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;

public class TextEdit extends FieldEdit {

    /** The entry the field is in; null for a header field. */
    public String getEntryKey() {
        IDataEntityProperty property = getProperty();
        return property != null && property.getParent() instanceof EntryType ? property.getParent().getName() : null;
    }

    public IDataModel getModel() {
        return getView().getModel();
    }
}
