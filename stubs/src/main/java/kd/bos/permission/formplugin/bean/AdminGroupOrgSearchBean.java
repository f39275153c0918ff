// Stand-in for the host platform's permission module: an org of an admin group's org tree, as
// its search looks it up (id, name, long number, corporate flag, the node's detail text, number).
package kd.bos.permission.formplugin.bean;

public class AdminGroupOrgSearchBean {

    private String id;
    private String orgName;
    private String longNumber;
    private boolean bool;
    private String detail;
    private String number;

    public AdminGroupOrgSearchBean() {
    }

    public AdminGroupOrgSearchBean(String id, String orgName, String longNumber, boolean bool, String detail, String number) {
        this.id = id;
        this.orgName = orgName;
        this.longNumber = longNumber;
        this.bool = bool;
        this.detail = detail;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public boolean isBool() {
        return bool;
    }

    public void setBool(boolean bool) {
        this.bool = bool;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
