/*
 * A mutable holder for one org team in a struct project. The constructor fixes the team, parent,
 * classify and long number, which have no setters. The history id, the two validity dates and the
 * struct project are filled in later by setters and stay null until then.
 */
package kd.hr.hrcs.common.model;

import java.util.Date;

/**
 * An org team in a struct project, with its history version and validity.
 */
public class OrgInfo {

    private Long orgTeam;
    private Long parent;
    private Long otclassify;
    private String structLongNumber;
    private Long orgTeamHisId;
    /**
     * Paired with bsledTime as the validity range of the history version.
     */
    private Date bsedTime;
    /**
     * Both dates are returned as the stored Date objects, so a caller that changes one changes
     * this holder too.
     */
    private Date bsledTime;
    private Long structProjectId;

    public OrgInfo(Long orgTeam, Long parent, Long otclassify, String structLongNumber) {
        this.orgTeam = orgTeam;
        this.parent = parent;
        this.otclassify = otclassify;
        this.structLongNumber = structLongNumber;
    }

    public Long getOrgTeam() {
        return orgTeam;
    }

    public Long getParent() {
        return parent;
    }

    public Long getOtclassify() {
        return otclassify;
    }

    public String getStructLongNumber() {
        return structLongNumber;
    }

    public Long getOrgTeamHisId() {
        return orgTeamHisId;
    }

    public void setOrgTeamHisId(Long orgTeamHisId) {
        this.orgTeamHisId = orgTeamHisId;
    }

    public Date getBsedTime() {
        return bsedTime;
    }

    public void setBsedTime(Date bsedTime) {
        this.bsedTime = bsedTime;
    }

    public Date getBsledTime() {
        return bsledTime;
    }

    public void setBsledTime(Date bsledTime) {
        this.bsledTime = bsledTime;
    }

    public Long getStructProjectId() {
        return structProjectId;
    }

    public void setStructProjectId(Long structProjectId) {
        this.structProjectId = structProjectId;
    }
}
