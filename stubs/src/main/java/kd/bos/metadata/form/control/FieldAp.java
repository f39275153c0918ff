// Stand-in for the host platform: the design-time layout of a field on a form, holding the field.
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.commonfield.Field;

public class FieldAp {

    private String id;
    private String key;
    private Field field;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }
}
