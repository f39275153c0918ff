/*
 * Holds one checked row of the user role sheet after it has been resolved to ids: the user, role
 * and permission file org, the validity dates, the range choice, the function, the org range and
 * the dimension values. Unlike the other user sheet rows it does not extend
 * ImportUserEntityRowModel and keeps its own row, user, role and org fields. No field has an
 * initial value.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A checked row of the user role sheet: user, role, permission file org, validity, custom range
 * ("1") or role range ("0"), function, org range and dimension values.
 */
public class ImportUserDimModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private int rowNum;
    private Long userId;
    /**
     * roleId is a String while userId and fileOrgId are Long, the same split as in
     * ImportUserEntityRowModel, so role ids match across the user sheets as text.
     */
    private String roleId;
    private Long fileOrgId;
    private Date validStart;
    private Date validEnd;
    /**
     * Text: "1" for a custom range or "0" for the role range, the same codes RoleInfoData uses for
     * a role's data scope.
     */
    private String customEnable;
    private Long bucaFuncId;
    private List<Long> orgRangeList;
    private List<DimValueBean> dimValues;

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

    public Date getValidStart() {
        return validStart;
    }

    public void setValidStart(Date validStart) {
        this.validStart = validStart;
    }

    public Date getValidEnd() {
        return validEnd;
    }

    public void setValidEnd(Date validEnd) {
        this.validEnd = validEnd;
    }

    public String getCustomEnable() {
        return customEnable;
    }

    public void setCustomEnable(String customEnable) {
        this.customEnable = customEnable;
    }

    public Long getBucaFuncId() {
        return bucaFuncId;
    }

    public void setBucaFuncId(Long bucaFuncId) {
        this.bucaFuncId = bucaFuncId;
    }

    public List<Long> getOrgRangeList() {
        return orgRangeList;
    }

    public void setOrgRangeList(List<Long> orgRangeList) {
        this.orgRangeList = orgRangeList;
    }

    public List<DimValueBean> getDimValues() {
        return dimValues;
    }

    public void setDimValues(List<DimValueBean> dimValues) {
        this.dimValues = dimValues;
    }
}
