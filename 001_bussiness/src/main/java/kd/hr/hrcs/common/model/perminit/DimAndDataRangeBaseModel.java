package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;
import java.util.Objects;

/**
 * What a row of the role dimension and data-range sheets shares: its row (none for a row that is
 * missing), the role and the function. Rows are equal by role and function, not by row, because the
 * report moves the row of a missing entry.
 */
public class DimAndDataRangeBaseModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null for a row that is missing from the sheet.
     */
    private Integer rowNum;
    private String roleNumber;
    private String roleName;
    private String buCaFuncName;

    public Integer getRowNum() {
        return rowNum;
    }

    public void setRowNum(Integer rowNum) {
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

    public String getBuCaFuncName() {
        return buCaFuncName;
    }

    public void setBuCaFuncName(String buCaFuncName) {
        this.buCaFuncName = buCaFuncName;
    }

    /**
     * rowNum is not compared, so the same role and function on two rows are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // This uses getClass rather than instanceof, so a DimInitModel never equals a
        // DataRangeInitModel with the same role and function.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DimAndDataRangeBaseModel that = (DimAndDataRangeBaseModel) o;
        return Objects.equals(roleNumber, that.roleNumber) && Objects.equals(roleName, that.roleName)
                && Objects.equals(buCaFuncName, that.buCaFuncName);
    }

    @Override
    public int hashCode() {
        // Must hash the same fields equals compares. Adding rowNum to only one of them breaks hash
        // lookups.
        return Objects.hash(roleNumber, roleName, buCaFuncName);
    }
}
