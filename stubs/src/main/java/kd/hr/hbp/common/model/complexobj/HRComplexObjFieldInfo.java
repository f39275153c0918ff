// Stand-in for the host platform: a field of a complex-object query: its path from the entity alias, and its output alias.
package kd.hr.hbp.common.model.complexobj;

import java.io.Serializable;

public class HRComplexObjFieldInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldPath;
    private String fieldType;
    private String fieldAlias;
    private DataTypeEnum dataType;

    public HRComplexObjFieldInfo() {
    }

    public HRComplexObjFieldInfo(String fieldPath, String fieldType, String fieldAlias) {
        this.fieldPath = fieldPath;
        this.fieldType = fieldType;
        this.fieldAlias = fieldAlias;
    }

    public String getFieldPath() {
        return fieldPath;
    }

    public void setFieldPath(String fieldPath) {
        this.fieldPath = fieldPath;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

}
