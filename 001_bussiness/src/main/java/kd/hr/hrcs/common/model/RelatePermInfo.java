/*
 * Holds one permission as strings set only by its constructors, with no setters. The four-argument
 * constructor fills the entity, app, permission item and role and leaves the three m* fields null.
 * The six-argument constructor fills a related permission and the main permission it follows, and
 * leaves the role null.
 */
package kd.hr.hrcs.common.model;

/**
 * A permission (entity, app, permission item) granted to a role, or, with the m* fields, a related permission
 * and the main permission it follows.
 */
public class RelatePermInfo {

    private String entityNum;
    private String appId;
    private String permId;
    private String roleId;
    private String mEntityNum;
    private String mAppId;
    private String mPermId;

    /**
     * The m* getters return null for an instance built here.
     */
    public RelatePermInfo(String entityNum, String appId, String permId, String roleId) {
        this.entityNum = entityNum;
        this.appId = appId;
        this.permId = permId;
        this.roleId = roleId;
    }

    /**
     * roleId is not set here, so getRoleId returns null for an instance built by this constructor.
     */
    public RelatePermInfo(String entityNum, String appId, String permId, String mEntityNum, String mAppId,
            String mPermId) {
        this.entityNum = entityNum;
        this.appId = appId;
        this.permId = permId;
        this.mEntityNum = mEntityNum;
        this.mAppId = mAppId;
        this.mPermId = mPermId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public String getAppId() {
        return appId;
    }

    public String getPermId() {
        return permId;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getmEntityNum() {
        return mEntityNum;
    }

    public String getmAppId() {
        return mAppId;
    }

    public String getmPermId() {
        return mPermId;
    }
}
