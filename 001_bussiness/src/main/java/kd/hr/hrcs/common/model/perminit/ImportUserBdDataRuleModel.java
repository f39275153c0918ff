/*
 * Adds to the shared user-sheet row the base-data property, by entity number and key, and the id
 * of the data rule chosen for it.
 */
package kd.hr.hrcs.common.model.perminit;

/**
 * A checked row of the user base-data data-range sheet.
 */
public class ImportUserBdDataRuleModel extends ImportUserEntityRowModel {

    private static final long serialVersionUID = 1L;

    private String propEntNum;
    private String propKey;
    /**
     * Boxed, so null means no rule id has been set.
     */
    private Long dataRuleId;

    public String getPropEntNum() {
        return propEntNum;
    }

    public void setPropEntNum(String propEntNum) {
        this.propEntNum = propEntNum;
    }

    public String getPropKey() {
        return propKey;
    }

    public void setPropKey(String propKey) {
        this.propKey = propKey;
    }

    public Long getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(Long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }
}
