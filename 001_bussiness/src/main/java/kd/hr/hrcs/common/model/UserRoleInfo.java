/*
 * Carries one user-role relation as plain values. Either constructor or the setters fill the ids
 * and the custom flag. intersection holds the role's isintersection code, which isDataIntersection
 * reads.
 */
package kd.hr.hrcs.common.model;

import java.io.Serializable;

/**
 * A user's relation to a role (hrcs_userrolerelat) and whether its data range is intersected with the role's.
 */
public class UserRoleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The ids are primitive longs, so an instance made by the no-arg constructor holds 0 for both.
     */
    private long relatId;
    private String roleId;
    private long userId;
    private boolean customenable;
    /**
     * Neither constructor sets this, so it stays null until setIntersection is called.
     */
    private String intersection;

    public UserRoleInfo() {
    }

    public UserRoleInfo(long relatId, String roleId, long userId, boolean customenable) {
        this.relatId = relatId;
        this.roleId = roleId;
        this.userId = userId;
        this.customenable = customenable;
    }

    /**
     * Boxes the primitive field, so the result is never null; it is 0 when nothing set it.
     */
    public Long getRelatId() {
        return relatId;
    }

    public void setRelatId(long relatId) {
        this.relatId = relatId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public boolean getCustomenable() {
        return customenable;
    }

    public void setCustomenable(boolean customenable) {
        this.customenable = customenable;
    }

    public String getIntersection() {
        return intersection;
    }

    public void setIntersection(String intersection) {
        this.intersection = intersection;
    }

    /** The role's isintersection "1" and "2" both intersect the user's custom range with the role's. */
    public boolean isDataIntersection() {
        // The constant comes first, so a null intersection gives false instead of throwing; any
        // other value, such as "0", also gives false.
        return "1".equals(intersection) || "2".equals(intersection);
    }

    @Override
    public String toString() {
        // Prints all five fields, so a null roleId or intersection shows as "null".
        return "UserRoleInfo{relatId=" + relatId + ", roleId=" + roleId + ", userId=" + userId + ", customenable="
                + customenable + ", intersection=" + intersection + "}";
    }
}
