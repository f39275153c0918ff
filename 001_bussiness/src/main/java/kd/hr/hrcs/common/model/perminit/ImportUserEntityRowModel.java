package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;

/**
 * What a checked row of the user data-rule, base-data rule and field sheets holds in common: its
 * row, the user's role and permission file org, and the app's entity.
 */
public abstract class ImportUserEntityRowModel implements Serializable {

    /**
     * Each subclass declares its own serialVersionUID; this one covers only the fields declared
     * here.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The row number defaults to 0, and all the ids and numbers stay null until set.
     */
    private int rowNum;
    private Long userId;
    private String roleId;
    private Long fileOrgId;
    private String entityNumber;
    private String appId;

    public int getRowNum() {
        return rowNum;
    }

    public void setRowNum(int rowNum) {
        this.rowNum = rowNum;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public Long getFileOrgId() {
        return fileOrgId;
    }

    public void setFileOrgId(Long fileOrgId) {
        this.fileOrgId = fileOrgId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
