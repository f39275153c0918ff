/*
 * Immutable record of one org's HR business unit change in one business field. The strategy
 * helpers build one per changed entry, keeping the old and new unit ids side by side.
 */
package kd.hr.hrcs.bussiness.md;

/**
 * 一条管理关系变化: the org, the business field and the HR business unit before and after.
 */
public class StrategyChangeInfo {

    private final Long orgId;
    private final Long bussinessFieldId;
    private final Long oldHrbu;
    private final Long newHrbu;

    public StrategyChangeInfo(Long orgId, Long bussinessFieldId, Long oldHrbu, Long newHrbu) {
        this.orgId = orgId;
        this.bussinessFieldId = bussinessFieldId;
        this.oldHrbu = oldHrbu;
        this.newHrbu = newHrbu;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getBussinessFieldId() {
        return bussinessFieldId;
    }

    public Long getOldHrbu() {
        return oldHrbu;
    }

    public Long getNewHrbu() {
        return newHrbu;
    }

    @Override
    public String toString() {
        // Renders as {orgId:1,bussinessFieldId:2,oldHrbu:3,newHrbu:4}; a null field prints as
        // "null".
        return "{orgId:" + orgId + ",bussinessFieldId:" + bussinessFieldId + ",oldHrbu:" + oldHrbu
            + ",newHrbu:" + newHrbu + "}";
    }
}
