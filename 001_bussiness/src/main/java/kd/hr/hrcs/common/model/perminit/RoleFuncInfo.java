/*
 * Holds three Strings and overrides neither equals nor hashCode, so two instances with the same
 * values are different keys in a set or map.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;

/**
 * A permission item granted to a role: app id, entity number and permission item id.
 */
public class RoleFuncInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;
    private String entityNum;
    private String permItemId;

    public RoleFuncInfo() {
    }

    /**
     * The arguments run app id, entity number, item id. All three are Strings, so a call with two
     * of them swapped still compiles.
     */
    public RoleFuncInfo(String appId, String entityNum, String permItemId) {
        this.appId = appId;
        this.entityNum = entityNum;
        this.permItemId = permItemId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }
}
