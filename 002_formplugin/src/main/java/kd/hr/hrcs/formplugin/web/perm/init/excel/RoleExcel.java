/*
 * Carries the content of a role template workbook as plain beans: a holder with one field per
 * sheet and a nested class per row kind. Nothing is computed here; the holder's fields stay null
 * until set, and only the row classes' equals and hashCode carry behavior, deciding which rows a
 * Set keeps. DataRangeSheet reuses MemberRoleSheet.FunctionType, the same function shape that
 * PermHelper builds.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * The content of a role template workbook (five sheets): roles, function items with the roles
 * holding them, role dimensions, data ranges and field permissions, with the error messages of a
 * record report. source "1" marks content read from an import record.
 */
public class RoleExcel {

    /**
     * A List, so role rows keep their order and may repeat.
     */
    private List<RoleSheet> roleSet;
    /**
     * A Set: items equal in every field, role set and messages included, are kept once.
     */
    private Set<FunctionItemSheet> functionItemSet;
    /**
     * A single DimSheet rather than a set of rows; DimSheet defines no equals of its own, so it
     * compares by identity.
     */
    private DimSheet dim;
    /**
     * A Set compared through DataRangeSheet.equals, which takes in the whole function list.
     */
    private Set<DataRangeSheet> dataRangeSet;
    /**
     * A Set: two field rows that differ only in their error message are both kept.
     */
    private Set<FieldPermSheet> fieldPermSet;
    private String source;

    public List<RoleSheet> getRoleSet() {
        return roleSet;
    }

    public void setRoleSet(List<RoleSheet> roleSet) {
        this.roleSet = roleSet;
    }

    public Set<FunctionItemSheet> getFunctionItemSet() {
        return functionItemSet;
    }

    public void setFunctionItemSet(Set<FunctionItemSheet> functionItemSet) {
        this.functionItemSet = functionItemSet;
    }

    public DimSheet getDim() {
        return dim;
    }

    public void setDim(DimSheet dim) {
        this.dim = dim;
    }

    public Set<DataRangeSheet> getDataRangeSet() {
        return dataRangeSet;
    }

    public void setDataRangeSet(Set<DataRangeSheet> dataRangeSet) {
        this.dataRangeSet = dataRangeSet;
    }

    public Set<FieldPermSheet> getFieldPermSet() {
        return fieldPermSet;
    }

    public void setFieldPermSet(Set<FieldPermSheet> fieldPermSet) {
        this.fieldPermSet = fieldPermSet;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * A row of the role sheet.
     */
    public static class RoleSheet {

        private String roleId;
        private String roleNumber;
        /**
         * An ILocaleString, as is roleRemark, so equality and hash follow that type's own equals
         * and hashCode.
         */
        private ILocaleString roleName;
        private ILocaleString roleRemark;
        private String roleGroupNumber;
        private String roleGroupName;
        private String roleProperty;
        private String roleCBisIntersection;
        private String useScope;
        private String createAdminGrpNumber;
        private String createAdminGrpName;
        private String openRangeWithView;
        private String openRangeWithEdit;
        /**
         * Part of equals and hashCode, so a row with a message is not equal to the same row
         * without one.
         */
        private String errorMsg;

        public String getRoleId() {
            return roleId;
        }

        public void setRoleId(String roleId) {
            this.roleId = roleId;
        }

        public String getRoleNumber() {
            return roleNumber;
        }

        public void setRoleNumber(String roleNumber) {
            this.roleNumber = roleNumber;
        }

        public ILocaleString getRoleName() {
            return roleName;
        }

        public void setRoleName(ILocaleString roleName) {
            this.roleName = roleName;
        }

        public ILocaleString getRoleRemark() {
            return roleRemark;
        }

        public void setRoleRemark(ILocaleString roleRemark) {
            this.roleRemark = roleRemark;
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

        public String getErrorMsg() {
            return errorMsg;
        }

        public void setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
        }

        /**
         * Compares every field; getClass() rather than instanceof, so an instance of a subclass
         * never equals a RoleSheet.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            RoleSheet that = (RoleSheet) o;
            return Objects.equals(roleId, that.roleId)
                && Objects.equals(roleNumber, that.roleNumber)
                && Objects.equals(roleName, that.roleName)
                && Objects.equals(roleRemark, that.roleRemark)
                && Objects.equals(roleGroupNumber, that.roleGroupNumber)
                && Objects.equals(roleGroupName, that.roleGroupName)
                && Objects.equals(roleProperty, that.roleProperty)
                && Objects.equals(roleCBisIntersection, that.roleCBisIntersection)
                && Objects.equals(useScope, that.useScope)
                && Objects.equals(createAdminGrpNumber, that.createAdminGrpNumber)
                && Objects.equals(createAdminGrpName, that.createAdminGrpName)
                && Objects.equals(openRangeWithView, that.openRangeWithView)
                && Objects.equals(openRangeWithEdit, that.openRangeWithEdit)
                && Objects.equals(errorMsg, that.errorMsg);
        }

        /**
         * Hashes the same fourteen fields equals compares, so a row must not change while it sits
         * in a hash set.
         */
        @Override
        public int hashCode() {
            return Objects.hash(roleId, roleNumber, roleName, roleRemark, roleGroupNumber, roleGroupName, roleProperty,
                    roleCBisIntersection, useScope, createAdminGrpNumber, createAdminGrpName,
                    openRangeWithView, openRangeWithEdit, errorMsg);
        }
    }

    /**
     * A permission item of an entity, the roles (number, name) holding it, the entity's dimension
     * names (required ones in redDimName) and the item's and roles' error messages.
     */
    public static class FunctionItemSheet {

        private String id;
        private String name;
        private String appNumber;
        private String appName;
        private String cloudNumber;
        private String cloudName;
        private String entityNumber;
        private String entityName;
        private String buCaFuncName;
        /**
         * Starts as an empty HashSet so roles can be added without a null check; the other
         * collections start null.
         */
        private Set<Pair<String, String>> roleSet = new HashSet<>();
        private String dimName;
        private List<String> redDimName;
        private String permErrMsg;
        private Map<String, String> roleErrMsg;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAppNumber() {
            return appNumber;
        }

        public void setAppNumber(String appNumber) {
            this.appNumber = appNumber;
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public String getCloudNumber() {
            return cloudNumber;
        }

        public void setCloudNumber(String cloudNumber) {
            this.cloudNumber = cloudNumber;
        }

        public String getCloudName() {
            return cloudName;
        }

        public void setCloudName(String cloudName) {
            this.cloudName = cloudName;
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

        public String getBuCaFuncName() {
            return buCaFuncName;
        }

        public void setBuCaFuncName(String buCaFuncName) {
            this.buCaFuncName = buCaFuncName;
        }

        public Set<Pair<String, String>> getRoleSet() {
            return roleSet;
        }

        /**
         * Replacing the set changes this item's hash as well as its roles.
         */
        public void setRoleSet(Set<Pair<String, String>> roleSet) {
            this.roleSet = roleSet;
        }

        public String getDimName() {
            return dimName;
        }

        public void setDimName(String dimName) {
            this.dimName = dimName;
        }

        public List<String> getRedDimName() {
            return redDimName;
        }

        public void setRedDimName(List<String> redDimName) {
            this.redDimName = redDimName;
        }

        public String getPermErrMsg() {
            return permErrMsg;
        }

        public void setPermErrMsg(String permErrMsg) {
            this.permErrMsg = permErrMsg;
        }

        public Map<String, String> getRoleErrMsg() {
            return roleErrMsg;
        }

        public void setRoleErrMsg(Map<String, String> roleErrMsg) {
            this.roleErrMsg = roleErrMsg;
        }

        /**
         * Takes in the mutable roleSet and roleErrMsg, so an item filled after being added to
         * functionItemSet no longer matches the hash it was stored under.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            FunctionItemSheet that = (FunctionItemSheet) o;
            return Objects.equals(id, that.id)
                && Objects.equals(name, that.name)
                && Objects.equals(appNumber, that.appNumber)
                && Objects.equals(appName, that.appName)
                && Objects.equals(cloudNumber, that.cloudNumber)
                && Objects.equals(cloudName, that.cloudName)
                && Objects.equals(entityNumber, that.entityNumber)
                && Objects.equals(entityName, that.entityName)
                && Objects.equals(buCaFuncName, that.buCaFuncName)
                && Objects.equals(roleSet, that.roleSet)
                && Objects.equals(dimName, that.dimName)
                && Objects.equals(redDimName, that.redDimName)
                && Objects.equals(permErrMsg, that.permErrMsg)
                && Objects.equals(roleErrMsg, that.roleErrMsg);
        }

        /**
         * Built from the same fourteen fields as equals.
         */
        @Override
        public int hashCode() {
            return Objects.hash(id, name, appNumber, appName, cloudNumber, cloudName, entityNumber, entityName,
                    buCaFuncName, roleSet, dimName, redDimName, permErrMsg, roleErrMsg);
        }
    }

    /**
     * The role dimension sheet: ((dimension number, name), (role number, role name, function name))
     * rows, error rows to append (role number, function name, message) and the messages per
     * "roleNumber#functionName".
     */
    public static class DimSheet {

        /**
         * Each element pairs a dimension (number, name) with the (role number, role name, function
         * name) triple it belongs to.
         */
        private List<Pair<Pair<String, String>, Triple<String, String, String>>> list;
        /**
         * Unlike the triple in list, the middle value here is a function name, not a role name.
         */
        private List<Triple<String, String, String>> appendErrMsgs;
        /**
         * Keys join role number and function name with '#', e.g. role R01 and function F give
         * "R01#F".
         */
        private Map<String, String> roleDimErrMsgMap;

        public List<Pair<Pair<String, String>, Triple<String, String, String>>> getList() {
            return list;
        }

        public void setList(List<Pair<Pair<String, String>, Triple<String, String, String>>> list) {
            this.list = list;
        }

        public List<Triple<String, String, String>> getAppendErrMsgs() {
            return appendErrMsgs;
        }

        public void setAppendErrMsgs(List<Triple<String, String, String>> appendErrMsgs) {
            this.appendErrMsgs = appendErrMsgs;
        }

        public Map<String, String> getRoleDimErrMsgMap() {
            return roleDimErrMsgMap;
        }

        public void setRoleDimErrMsgMap(Map<String, String> roleDimErrMsgMap) {
            this.roleDimErrMsgMap = roleDimErrMsgMap;
        }
    }

    /**
     * The data ranges of a role: its functions with org ranges and dimension values.
     */
    public static class DataRangeSheet {

        private String roleId;
        private String roleNumber;
        private String roleName;
        /**
         * Starts empty so functions can be added without calling the setter first.
         */
        private List<MemberRoleSheet.FunctionType> funs = new ArrayList<>();

        public String getRoleId() {
            return roleId;
        }

        public void setRoleId(String roleId) {
            this.roleId = roleId;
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

        public List<MemberRoleSheet.FunctionType> getFuns() {
            return funs;
        }

        public void setFuns(List<MemberRoleSheet.FunctionType> funs) {
            this.funs = funs;
        }

        /**
         * funs is compared as a List, element by element in order through FunctionType.equals, so
         * the same functions in another order make a different row.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            DataRangeSheet that = (DataRangeSheet) o;
            return Objects.equals(roleId, that.roleId)
                && Objects.equals(roleNumber, that.roleNumber)
                && Objects.equals(roleName, that.roleName)
                && Objects.equals(funs, that.funs);
        }

        /**
         * Hashes the same four fields equals compares, the function list included.
         */
        @Override
        public int hashCode() {
            return Objects.hash(roleId, roleNumber, roleName, funs);
        }
    }

    /**
     * A field of an entity that a role may not view or edit.
     */
    public static class FieldPermSheet {

        private String roleNumber;
        private String roleName;
        private String appNumber;
        private String appName;
        private String entityNumber;
        private String entityName;
        private String fieldNumber;
        private String fieldName;
        /**
         * noView and noEdit stay false after the no-argument constructor.
         */
        private boolean noView;
        private boolean noEdit;
        private String errorMsg;

        /**
         * Leaves every field at its default: null strings and false flags.
         */
        public FieldPermSheet() {
        }

        /**
         * Sets all eleven fields in declaration order; neighbouring String parameters can be
         * swapped without a type error, so argument order must match.
         */
        public FieldPermSheet(String roleNumber, String roleName, String appNumber, String appName,
                String entityNumber, String entityName, String fieldNumber, String fieldName,
                boolean noView, boolean noEdit, String errorMsg) {
            this.roleNumber = roleNumber;
            this.roleName = roleName;
            this.appNumber = appNumber;
            this.appName = appName;
            this.entityNumber = entityNumber;
            this.entityName = entityName;
            this.fieldNumber = fieldNumber;
            this.fieldName = fieldName;
            this.noView = noView;
            this.noEdit = noEdit;
            this.errorMsg = errorMsg;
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

        public String getAppNumber() {
            return appNumber;
        }

        public void setAppNumber(String appNumber) {
            this.appNumber = appNumber;
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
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

        public boolean isNoView() {
            return noView;
        }

        public void setNoView(boolean noView) {
            this.noView = noView;
        }

        public boolean isNoEdit() {
            return noEdit;
        }

        public void setNoEdit(boolean noEdit) {
            this.noEdit = noEdit;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public void setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            FieldPermSheet that = (FieldPermSheet) o;
            // Compares the two flags first, then the nine strings, error message included.
            return noView == that.noView
                && noEdit == that.noEdit
                && Objects.equals(roleNumber, that.roleNumber)
                && Objects.equals(roleName, that.roleName)
                && Objects.equals(appNumber, that.appNumber)
                && Objects.equals(appName, that.appName)
                && Objects.equals(entityNumber, that.entityNumber)
                && Objects.equals(entityName, that.entityName)
                && Objects.equals(fieldNumber, that.fieldNumber)
                && Objects.equals(fieldName, that.fieldName)
                && Objects.equals(errorMsg, that.errorMsg);
        }

        /**
         * Hashes the same eleven fields equals compares.
         */
        @Override
        public int hashCode() {
            return Objects.hash(roleNumber, roleName, appNumber, appName, entityNumber, entityName,
                    fieldNumber, fieldName, noView, noEdit, errorMsg);
        }
    }
}
