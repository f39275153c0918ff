package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;

/**
 * A permission item shown in the role function viewer of a record: cloud, app, entity and item names.
 */
public class RoleInitFuncInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All fields are final and set only in this constructor, and there is no no-arg constructor or
     * setter. An instance cannot change once built.
     */
    private final String bizCloudName;
    private final String appName;
    private final String entityType;
    private final String permItemName;

    public RoleInitFuncInfo(String bizCloudName, String appName, String entityType, String permItemName) {
        this.bizCloudName = bizCloudName;
        this.appName = appName;
        this.entityType = entityType;
        this.permItemName = permItemName;
    }

    public String getBizCloudName() {
        return bizCloudName;
    }

    public String getAppName() {
        return appName;
    }

    public String getEntityType() {
        return entityType;
    }

    public String getPermItemName() {
        return permItemName;
    }
}
