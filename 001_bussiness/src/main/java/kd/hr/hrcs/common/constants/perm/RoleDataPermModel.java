/*
 * A serializable bean that only stores the three maps of one role's data permission: disabled
 * dimension relations, orgs, and dimension groups by key.
 */
package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * A role's data permission under one business function, kept as JSON in the role editor's page cache.
 */
public class RoleDataPermModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each key maps to a set of string entries, and this class attaches no meaning to either.
     */
    private Map<String, Set<String>> roleDimRelatDisableMap;
    private Map<String, Map<String, Object>> orgMap;
    /**
     * Each value is a DimGrpModel, and that model's own TreeMap holds the DimModel entries.
     */
    private Map<String, DimGrpModel> dimGroupMap;

    public Map<String, Set<String>> getRoleDimRelatDisableMap() {
        return roleDimRelatDisableMap;
    }

    public void setRoleDimRelatDisableMap(Map<String, Set<String>> roleDimRelatDisableMap) {
        this.roleDimRelatDisableMap = roleDimRelatDisableMap;
    }

    public Map<String, Map<String, Object>> getOrgMap() {
        return orgMap;
    }

    public void setOrgMap(Map<String, Map<String, Object>> orgMap) {
        this.orgMap = orgMap;
    }

    public Map<String, DimGrpModel> getDimGroupMap() {
        return dimGroupMap;
    }

    public void setDimGroupMap(Map<String, DimGrpModel> dimGroupMap) {
        this.dimGroupMap = dimGroupMap;
    }

    @Override
    public String toString() {
        // roleDimRelatDisableMap is left out of this text.
        return "RoleDataPermModel{dimGroupMap=" + dimGroupMap + ", orgMap=" + orgMap + "}";
    }
}
