package kd.hr.hrcs.esign3rd.fadada.bean.common;

/**
 * A field of a document to sign (a personal signature or a corporate seal) and where it goes.
 */
public class Field {

    private String fieldId;
    private String fieldName;
    private String fieldType;
    /**
     * A null position is left out of the request. FieldPosition holds both ways of placing a
     * field.
     */
    private FieldPosition position;

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public FieldPosition getPosition() {
        return position;
    }

    public void setPosition(FieldPosition position) {
        this.position = position;
    }
}
