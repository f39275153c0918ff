/*
 * Passes what the user role sheet check found on to the checks of the other user sheets: role data
 * by key, each user's permission files, the user#org#role combinations that were accepted and
 * their data scope. All four fields start null and are set whole.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the user role sheet check leaves for the other user sheets: the roles' data, the users'
 * permission files, the accepted user#org#role keys and their converted data scope.
 */
public class RecordCheckInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, RoleInfoData> roleExcelData;
    /**
     * Each ObjStatus holds a file's org number and status, where "0" marks an invalid file.
     */
    private Map<String, List<ObjStatus>> userPermFile;
    /**
     * A set, so a second row with the same user, org and role adds nothing new.
     */
    private Set<String> userRoleOrgSet;
    private Map<String, String> userRoleOrgDataScopeMap;

    public Map<String, RoleInfoData> getRoleExcelData() {
        return roleExcelData;
    }

    public void setRoleExcelData(Map<String, RoleInfoData> roleExcelData) {
        this.roleExcelData = roleExcelData;
    }

    public Map<String, List<ObjStatus>> getUserPermFile() {
        return userPermFile;
    }

    public void setUserPermFile(Map<String, List<ObjStatus>> userPermFile) {
        this.userPermFile = userPermFile;
    }

    public Set<String> getUserRoleOrgSet() {
        return userRoleOrgSet;
    }

    public void setUserRoleOrgSet(Set<String> userRoleOrgSet) {
        this.userRoleOrgSet = userRoleOrgSet;
    }

    public Map<String, String> getUserRoleOrgDataScopeMap() {
        return userRoleOrgDataScopeMap;
    }

    public void setUserRoleOrgDataScopeMap(Map<String, String> userRoleOrgDataScopeMap) {
        this.userRoleOrgDataScopeMap = userRoleOrgDataScopeMap;
    }
}
