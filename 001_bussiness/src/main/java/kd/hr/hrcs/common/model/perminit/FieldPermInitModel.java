/*
 * Holds one row of the role field-permission sheet through plain getters and setters: the role,
 * app, entity and field, each by number and by name, the view and edit cells and the row it came
 * from. Nothing is checked or converted when a value is set, and no field has an initial value, so
 * every reference may be null until a reader fills it.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;

/**
 * A row of the role field-permission sheet.
 */
public class FieldPermInitModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * An int, like the Integer keys of FieldPermInitValidateBO's per-row messages, so an error
     * found in this row can be filed under this number.
     */
    private int rowNum;
    private String roleNumber;
    private String roleName;
    private String appNum;
    private String appName;
    private String entityNum;
    private String entityName;
    private String fieldNumber;
    private String fieldName;
    /**
     * view and edit stay as the sheet's text rather than booleans, so reading them as yes or no is
     * left to the code that uses this row.
     */
    private String view;
    private String edit;

    public int getRowNum() {
        return rowNum;
    }

    public void setRowNum(int rowNum) {
        this.rowNum = rowNum;
    }

    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getView() {
        return view;
    }

    public void setView(String view) {
        this.view = view;
    }

    public String getEdit() {
        return edit;
    }

    public void setEdit(String edit) {
        this.edit = edit;
    }
}
