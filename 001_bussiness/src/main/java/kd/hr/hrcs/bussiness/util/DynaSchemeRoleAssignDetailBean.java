/*
 * Holds one role-assignment entry of a dynamic permission scheme: the scheme id and entry id, the
 * role, its role and data properties, a localized remark, and two maps keyed by string for data
 * permissions and field permissions. It is a plain serializable holder with a getter and setter
 * per field and no logic.
 */
package kd.hr.hrcs.bussiness.util;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * 存放动态权限方案角色分配分录的信息
 */
public class DynaSchemeRoleAssignDetailBean implements Serializable {

    /**
     * Fixed serialization version; changing it stops previously serialized instances from
     * deserializing.
     */
    private static final long serialVersionUID = -229094905414422964L;

    //动态权限方案id
    private long dynaSchemeId;

    //动态权限方案角色分配分录id
    private long entryId;

    //角色id
    private String roleId;

    //角色性质
    private String roleProperty;

    //数据处理规则
    private String dataProperty;

    //备注
    private LocaleString remark;

    //动态权限方案角色分配的数据权限分录信息
    private Map<String, RoleDataPermModel> dataMap;

    //动态权限方案角色分配的字段权限信息
    private Map<String, UserRoleFieldPermInfo> fieldDataMap;

    /**
     * The two ids are primitives and read 0 until set, while the String, remark and map fields
     * read null.
     */
    public long getDynaSchemeId() {
        return dynaSchemeId;
    }

    public void setDynaSchemeId(long dynaSchemeId) {
        this.dynaSchemeId = dynaSchemeId;
    }

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleProperty() {
        return roleProperty;
    }

    public void setRoleProperty(String roleProperty) {
        this.roleProperty = roleProperty;
    }

    public String getDataProperty() {
        return dataProperty;
    }

    public void setDataProperty(String dataProperty) {
        this.dataProperty = dataProperty;
    }

    public LocaleString getRemark() {
        return remark;
    }

    public void setRemark(LocaleString remark) {
        this.remark = remark;
    }

    public Map<String, RoleDataPermModel> getDataMap() {
        return dataMap;
    }

    /**
     * The map is stored by reference, not copied, so later changes by the caller show through
     * getDataMap and getDataMap hands out the same live map; setFieldDataMap behaves the same way.
     */
    public void setDataMap(Map<String, RoleDataPermModel> dataMap) {
        this.dataMap = dataMap;
    }

    public Map<String, UserRoleFieldPermInfo> getFieldDataMap() {
        return fieldDataMap;
    }

    public void setFieldDataMap(Map<String, UserRoleFieldPermInfo> fieldDataMap) {
        this.fieldDataMap = fieldDataMap;
    }


}
