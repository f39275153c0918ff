package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;

/**
 * Number, name and state of an object met while checking an import: a data rule or a permission item
 * (permId) of a role, or a permission file (orgNumber, status "0" = invalid). enable "0" = disabled.
 */
public class ObjStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    /**
     * enable and status are text flags, not booleans. Compare them to "0" with equals rather than
     * parsing them.
     */
    private String enable;
    private String permId;
    private String orgNumber;
    private String status;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getPermId() {
        return permId;
    }

    public void setPermId(String permId) {
        this.permId = permId;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
