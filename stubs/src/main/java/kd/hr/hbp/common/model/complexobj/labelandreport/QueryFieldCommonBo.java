// Stand-in for the host platform: a query field of the label and report designers.
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;

public class QueryFieldCommonBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String entityNumber;
    private String entityName;
    private String fieldAlias;
    private String fieldPath;
    private kd.bos.dataentity.entity.LocaleString fieldName;
    private String complexType;
    private String controlType;
    private String valueType;
    private Boolean selectedField = false;
    private String baseDataNum;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getFieldPath() {
        return fieldPath;
    }

    public void setFieldPath(String fieldPath) {
        this.fieldPath = fieldPath;
    }

    public kd.bos.dataentity.entity.LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(kd.bos.dataentity.entity.LocaleString fieldName) {
        this.fieldName = fieldName;
    }

    public String getComplexType() {
        return complexType;
    }

    public void setComplexType(String complexType) {
        this.complexType = complexType;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public Boolean getSelectedField() {
        return selectedField;
    }

    public void setSelectedField(Boolean selectedField) {
        this.selectedField = selectedField;
    }

    public String getBaseDataNum() {
        return baseDataNum;
    }

    public void setBaseDataNum(String baseDataNum) {
        this.baseDataNum = baseDataNum;
    }

}
