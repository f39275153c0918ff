package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;
import java.util.List;

/**
 * A checked row of the user data-rule sheet.
 */
public class ImportUserDataRuleModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private int rowNum;
    private Long userId;
    private String roleId;
    private Long fileOrgId;
    private String entityNumber;
    private String appId;
    private List<String> permItemList;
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

    public List<String> getPermItemList() {
        return permItemList;
    }

    public void setPermItemList(List<String> permItemList) {
        this.permItemList = permItemList;
    }

    public Long getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(Long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }
}
