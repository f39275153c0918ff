// Stand-in for the host's HR base layer: an org a user has permission on, whether its
// subordinates are included, and where it sits in its struct project.
package kd.hr.hbp.common.model;

public class OrgSubInfo {

    private Long orgId;
    private boolean containsSub;
    private Long structProjectId;
    private String structNumber;
    private String longStructNumber;

    public OrgSubInfo() {
    }

    public OrgSubInfo(Long orgId, boolean containsSub, String structNumber, String longStructNumber) {
        this.orgId = orgId;
        this.containsSub = containsSub;
        this.structNumber = structNumber;
        this.longStructNumber = longStructNumber;
    }

    public Long getOrgId() {
        return orgId;
    }

    public boolean isContainsSub() {
        return containsSub;
    }

    public Long getStructProjectId() {
        return structProjectId;
    }

    public void setStructProjectId(Long structProjectId) {
        this.structProjectId = structProjectId;
    }

    public String getStructNumber() {
        return structNumber;
    }

    public String getLongStructNumber() {
        return longStructNumber;
    }

    @Override
    public String toString() {
        return "OrgSubInfo{orgId=" + orgId + ", containsSub=" + containsSub + ", structProjectId=" + structProjectId
                + ", longStructNumber=" + longStructNumber + "}";
    }
}
