package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;

/**
 * A checked row of the user base-data data-range sheet.
 */
public class ImportUserBdDataRuleModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private int rowNum;
    private Long userId;
    private String roleId;
    private Long fileOrgId;
    private String entityNumber;
    private String appId;
    private String propEntNum;
    private String propKey;
    private Long dataRuleId;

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

    public String getPropEntNum() {
        return propEntNum;
    }

    public void setPropEntNum(String propEntNum) {
        this.propEntNum = propEntNum;
    }

    public String getPropKey() {
        return propKey;
    }

    public void setPropKey(String propKey) {
        this.propKey = propKey;
    }

    public Long getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(Long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }
}
