// Stand-in for the host platform: the control of a text field (it hears clicks, as a field with a
// click button does).
package kd.bos.form.field;

public class TextEdit extends FieldEdit {

    /** The entry the field belongs to; null for a header field. */
    public String getEntryKey() {
        kd.bos.dataentity.metadata.IDataEntityProperty property = getProperty();
        return property == null || !(property.getParent() instanceof kd.bos.entity.EntryType) ? null : property.getParent().getName();
    }
}
