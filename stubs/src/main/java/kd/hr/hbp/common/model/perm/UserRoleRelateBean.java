// Stand-in for the host's HR base layer: a role of a user, with the custom flag of each of the
// user's relations to it, the role's property and its intersection setting.
package kd.hr.hbp.common.model.perm;

import java.util.HashMap;
import java.util.Map;

public class UserRoleRelateBean {

    private final String roleId;
    private final Map<Long, Boolean> userRoleCustomInfo = new HashMap<>();
    private String property;
    private String isIntersection;

    public UserRoleRelateBean(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleId() {
        return roleId;
    }

    public Map<Long, Boolean> getUserRoleCustomInfo() {
        return userRoleCustomInfo;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getIsIntersection() {
        return isIntersection;
    }

    public void setIsIntersection(String isIntersection) {
        this.isIntersection = isIntersection;
    }
}
