/*
 * Plain data for one role entry of the permission-init workbooks. It holds scalar role, member,
 * org and validity fields plus four lists, and four nested types describe the list elements. The
 * lists start empty and the getters return the live lists, so callers fill them by adding to them;
 * setters replace the list objects. The nested types are immutable apart from their collections,
 * and only Dim defines value equality.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * A role of a user-permission template (or of a role export): the role, the member and permission
 * file org it is assigned to, its validity and range property, and its functions (with org ranges
 * and dimensions), data rules, base-data rules and field permissions.
 */
public class MemberRoleSheet {

    /**
     * The role id is kept as a string, like the role number and role name.
     */
    private String roleId;
    private String roleNumber;
    private String roleName;
    private String roleProperty;
    private String customEnable;
    private String memberNumber;
    private String memberName;
    private String orgNumber;
    private String orgName;
    /**
     * The validity dates stay null until they are set, and nothing checks that the start is before
     * the end.
     */
    private Date validStart;
    private Date validEnd;
    /**
     * Each list is created empty per instance, so two sheets never share one. The dimension, rule
     * and field-permission lists can be walked without a null check unless a setter was given
     * null.
     */
    private List<FunctionType> funs = new ArrayList<>();
    private List<DataRule> dataRules = new ArrayList<>();
    private List<BaseDataRule> baseDataRules = new ArrayList<>();
    private List<FieldPerm> fieldPerms = new ArrayList<>();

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

    public String getRoleProperty() {
        return roleProperty;
    }

    public void setRoleProperty(String roleProperty) {
        this.roleProperty = roleProperty;
    }

    /**
     * "1" custom range, "0" the role's range, empty when the role is not assigned yet.
     */
    public String getCustomEnable() {
        return customEnable;
    }

    public void setCustomEnable(String customEnable) {
        this.customEnable = customEnable;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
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

    public List<FunctionType> getFuns() {
        return funs;
    }

    public void setFuns(List<FunctionType> funs) {
        this.funs = funs;
    }

    public List<DataRule> getDataRules() {
        return dataRules;
    }

    public void setDataRules(List<DataRule> dataRules) {
        this.dataRules = dataRules;
    }

    public List<BaseDataRule> getBaseDataRules() {
        return baseDataRules;
    }

    public void setBaseDataRules(List<BaseDataRule> baseDataRules) {
        this.baseDataRules = baseDataRules;
    }

    public List<FieldPerm> getFieldPerms() {
        return fieldPerms;
    }

    public void setFieldPerms(List<FieldPerm> fieldPerms) {
        this.fieldPerms = fieldPerms;
    }

    /**
     * A business function of the role: its org range (number, name) and its dimensions.
     */
    public static class FunctionType {

        /**
         * The id and name are fixed at construction; only the org set and the dimension list
         * change afterwards.
         */
        private final long id;
        private final String name;
        /**
         * A HashSet of (number, name) pairs: adding the same org twice keeps one entry, and
         * iteration order is not the insertion order.
         */
        private final Set<Pair<String, String>> buOrgs = new HashSet<>();
        /**
         * A list, so the same dimension can appear twice if it is added twice.
         */
        private final List<Dim> dims = new ArrayList<>();

        public FunctionType(long id, String name) {
            this.id = id;
            this.name = name;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Set<Pair<String, String>> getBuOrgs() {
            return buOrgs;
        }

        public List<Dim> getDims() {
            return dims;
        }
    }

    /**
     * A dimension of a role's dimension group: the dimension, whether all its values are granted,
     * its values (number, name) and, per struct project, (project number, project name, values).
     */
    public static class Dim {

        /**
         * Boxed, so a dimension may have no group. equals and hashCode compare it with null-safe
         * checks.
         */
        private final Long groupId;
        private final long id;
        private final String name;
        private final String number;
        private final int enable;
        private final String dataSource;
        /**
         * Per struct project: its number, its name and the (number, name) value pairs chosen in
         * it.
         */
        private final Set<Triple<String, String, Set<Pair<String, String>>>> structProject;
        /**
         * When true, all values of the dimension are granted, whatever dimValues holds.
         */
        private final boolean all;
        private final Set<Pair<String, String>> dimValues;

        public Dim(Long groupId, long id, String name, String number, int enable, String dataSource, boolean isAll) {
            // The short constructor gives each instance its own empty mutable sets for the struct
            // projects and the values, ready to be filled through the getters.
            this(groupId, id, name, number, enable, dataSource, new HashSet<>(), isAll, new HashSet<>());
        }

        public Dim(Long groupId, long id, String name, String number, int enable, String dataSource,
                Set<Triple<String, String, Set<Pair<String, String>>>> structProject, boolean isAll,
                Set<Pair<String, String>> dimValues) {
            this.groupId = groupId;
            this.id = id;
            this.name = name;
            this.number = number;
            this.enable = enable;
            this.dataSource = dataSource;
            this.structProject = structProject;
            this.all = isAll;
            this.dimValues = dimValues;
        }

        public Long getGroupId() {
            return groupId;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getNumber() {
            return number;
        }

        public int getEnable() {
            return enable;
        }

        public String getDataSource() {
            return dataSource;
        }

        public Set<Triple<String, String, Set<Pair<String, String>>>> getStructProject() {
            return structProject;
        }

        public boolean isAll() {
            return all;
        }

        public Set<Pair<String, String>> getDimValues() {
            return dimValues;
        }

        /**
         * Two dims are equal only when all nine fields match, including both sets compared by
         * content.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // The exact-class check means an instance of a subclass never equals a plain Dim.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Dim dim = (Dim) o;
            return id == dim.id && enable == dim.enable && all == dim.all && Objects.equals(groupId, dim.groupId)
                    && Objects.equals(name, dim.name) && Objects.equals(number, dim.number)
                    && Objects.equals(dataSource, dim.dataSource) && Objects.equals(structProject, dim.structProject)
                    && Objects.equals(dimValues, dim.dimValues);
        }

        @Override
        public int hashCode() {
            // The hash uses the same nine fields as equals, including both sets. So a Dim must not
            // have its sets changed while it sits in a hashed collection, or lookups will no
            // longer find it.
            return Objects.hash(groupId, id, name, number, enable, dataSource, structProject, all, dimValues);
        }
    }

    /**
     * A data rule scheme of a custom role on a permission item of an entity.
     */
    public static class DataRule {

        private final String appNumber;
        private final String appName;
        private final String entityNumber;
        private final String entityName;
        private final String permItemName;
        private final String dataRuleSchemeNumber;
        private final String dataRuleSchemeName;

        /**
         * The arguments are stored in field order without checks, so any of them may be null.
         */
        public DataRule(String appNumber, String appName, String entityNumber, String entityName, String permItemName,
                String dataRuleSchemeNumber, String dataRuleSchemeName) {
            this.appNumber = appNumber;
            this.appName = appName;
            this.entityNumber = entityNumber;
            this.entityName = entityName;
            this.permItemName = permItemName;
            this.dataRuleSchemeNumber = dataRuleSchemeNumber;
            this.dataRuleSchemeName = dataRuleSchemeName;
        }

        public String getAppNumber() {
            return appNumber;
        }

        public String getAppName() {
            return appName;
        }

        public String getEntityNumber() {
            return entityNumber;
        }

        public String getEntityName() {
            return entityName;
        }

        public String getPermItemName() {
            return permItemName;
        }

        public String getDataRuleSchemeNumber() {
            return dataRuleSchemeNumber;
        }

        public String getDataRuleSchemeName() {
            return dataRuleSchemeName;
        }
    }

    /**
     * A data rule scheme of a custom role on a base-data property of an entity.
     */
    public static class BaseDataRule {

        private final String appNumber;
        private final String appName;
        private final String entityNumber;
        private final String entityName;
        private final String propKey;
        private final String propEntityName;
        private final String dataRuleSchemeNumber;
        private final String dataRuleSchemeName;

        /**
         * The arguments are stored in field order without checks.
         */
        public BaseDataRule(String appNumber, String appName, String entityNumber, String entityName, String propKey,
                String propEntityName, String dataRuleSchemeNumber, String dataRuleSchemeName) {
            this.appNumber = appNumber;
            this.appName = appName;
            this.entityNumber = entityNumber;
            this.entityName = entityName;
            this.propKey = propKey;
            this.propEntityName = propEntityName;
            this.dataRuleSchemeNumber = dataRuleSchemeNumber;
            this.dataRuleSchemeName = dataRuleSchemeName;
        }

        public String getAppNumber() {
            return appNumber;
        }

        public String getAppName() {
            return appName;
        }

        public String getEntityNumber() {
            return entityNumber;
        }

        public String getEntityName() {
            return entityName;
        }

        public String getPropKey() {
            return propKey;
        }

        public String getPropEntityName() {
            return propEntityName;
        }

        public String getDataRuleSchemeNumber() {
            return dataRuleSchemeNumber;
        }

        public String getDataRuleSchemeName() {
            return dataRuleSchemeName;
        }
    }

    /**
     * A field of an entity that a custom role may not view or edit.
     */
    public static class FieldPerm {

        private final String appNumber;
        private final String appName;
        private final String entityNumber;
        private final String entityName;
        private final String fieldNumber;
        private final String fieldName;
        private final boolean noView;
        private final boolean noEdit;

        /**
         * The arguments are stored in field order. The last two are the no-view and no-edit flags,
         * in that order.
         */
        public FieldPerm(String appNumber, String appName, String entityNumber, String entityName, String fieldNumber,
                String fieldName, boolean noView, boolean noEdit) {
            this.appNumber = appNumber;
            this.appName = appName;
            this.entityNumber = entityNumber;
            this.entityName = entityName;
            this.fieldNumber = fieldNumber;
            this.fieldName = fieldName;
            this.noView = noView;
            this.noEdit = noEdit;
        }

        public String getAppNumber() {
            return appNumber;
        }

        public String getAppName() {
            return appName;
        }

        public String getEntityNumber() {
            return entityNumber;
        }

        public String getEntityName() {
            return entityName;
        }

        public String getFieldNumber() {
            return fieldNumber;
        }

        public String getFieldName() {
            return fieldName;
        }

        public boolean isNoView() {
            return noView;
        }

        public boolean isNoEdit() {
            return noEdit;
        }
    }
}
