package kd.hr.hrcs.common.model.perm;

import java.io.Serializable;
import java.util.List;

/**
 * A dynamic authorisation rule as stored (JSON): its conditions and the expression joining them, where the i-th
 * condition is the placeholder "T01", "T02", ...
 */
public class PermRuleConditionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<PermConditionInfo> conditionList;
    /**
     * Refers to conditions by position: the first in conditionList is "T01" and the tenth is
     * "T10". Reordering the list changes what the expression means.
     */
    private String conditionExpressStr;

    public List<PermConditionInfo> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<PermConditionInfo> conditionList) {
        this.conditionList = conditionList;
    }

    public String getConditionExpressStr() {
        return conditionExpressStr;
    }

    public void setConditionExpressStr(String conditionExpressStr) {
        this.conditionExpressStr = conditionExpressStr;
    }
}
