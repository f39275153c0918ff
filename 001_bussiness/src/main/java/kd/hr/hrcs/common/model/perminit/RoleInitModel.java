/*
 * Holds one row of the role basic-information sheet: role number, multi-language name and remark,
 * role group, role property, roleCBisIntersection, use scope, the creating admin group and the
 * view and edit open ranges. Values are stored as given, with no checks, and every field starts
 * null except rowNum, which starts at 0.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;

/**
 * A row of the role basic-information sheet.
 */
public class RoleInitModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The sheet row, matching the Integer row keys of PermRoleInitValidateBO's role messages, so
     * an error here can be reported on its line.
     */
    private int rowNum;
    private String roleNumber;
    /**
     * LocaleString, so the name and the remark can each hold more than one language in one field.
     */
    private LocaleString roleName;
    private LocaleString roleRemark;
    /**
     * A plain map kept beside the two LocaleString fields; nothing in this class keeps it in step
     * with them.
     */
    private Map<String, String> mulLangMap;
    /**
     * The group, like the admin group further down, is held both by number and by name, and
     * nothing here ties the two together.
     */
    private String roleGroupNumber;
    private String roleGroupName;
    /**
     * roleProperty, roleCBisIntersection and useScope are kept as raw text, and what they mean is
     * up to the code that reads them.
     */
    private String roleProperty;
    private String roleCBisIntersection;
    private String useScope;
    private String createAdminGrpNumber;
    private String createAdminGrpName;
    /**
     * The view and edit open ranges are separate Strings, so one can be set without the other.
     */
    private String openRangeWithView;
    private String openRangeWithEdit;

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

    public LocaleString getRoleName() {
        return roleName;
    }

    public void setRoleName(LocaleString roleName) {
        this.roleName = roleName;
    }

    public LocaleString getRoleRemark() {
        return roleRemark;
    }

    public void setRoleRemark(LocaleString roleRemark) {
        this.roleRemark = roleRemark;
    }

    public Map<String, String> getMulLangMap() {
        return mulLangMap;
    }

    public void setMulLangMap(Map<String, String> mulLangMap) {
        this.mulLangMap = mulLangMap;
    }

    public String getRoleGroupNumber() {
        return roleGroupNumber;
    }

    public void setRoleGroupNumber(String roleGroupNumber) {
        this.roleGroupNumber = roleGroupNumber;
    }

    public String getRoleGroupName() {
        return roleGroupName;
    }

    public void setRoleGroupName(String roleGroupName) {
        this.roleGroupName = roleGroupName;
    }

    public String getRoleProperty() {
        return roleProperty;
    }

    public void setRoleProperty(String roleProperty) {
        this.roleProperty = roleProperty;
    }

    public String getRoleCBisIntersection() {
        return roleCBisIntersection;
    }

    public void setRoleCBisIntersection(String roleCBisIntersection) {
        this.roleCBisIntersection = roleCBisIntersection;
    }

    public String getUseScope() {
        return useScope;
    }

    public void setUseScope(String useScope) {
        this.useScope = useScope;
    }

    public String getCreateAdminGrpNumber() {
        return createAdminGrpNumber;
    }

    public void setCreateAdminGrpNumber(String createAdminGrpNumber) {
        this.createAdminGrpNumber = createAdminGrpNumber;
    }

    public String getCreateAdminGrpName() {
        return createAdminGrpName;
    }

    public void setCreateAdminGrpName(String createAdminGrpName) {
        this.createAdminGrpName = createAdminGrpName;
    }

    public String getOpenRangeWithView() {
        return openRangeWithView;
    }

    public void setOpenRangeWithView(String openRangeWithView) {
        this.openRangeWithView = openRangeWithView;
    }

    public String getOpenRangeWithEdit() {
        return openRangeWithEdit;
    }

    public void setOpenRangeWithEdit(String openRangeWithEdit) {
        this.openRangeWithEdit = openRangeWithEdit;
    }
}
