// Stand-in for the host's HR rule engine: the conditions of a rule (JSON bean) and the expression
// joining them by name with and, or and brackets, e.g. "(T01 and T02) or T03".
package kd.bos.ext.hr.ruleengine.infos;

import java.util.List;

public class RuleConditionInfo {

    private List<ConditionInfo> conditionList;
    private String conditionExpressStr;

    public List<ConditionInfo> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<ConditionInfo> conditionList) {
        this.conditionList = conditionList;
    }

    public String getConditionExpressStr() {
        return conditionExpressStr;
    }

    public void setConditionExpressStr(String conditionExpressStr) {
        this.conditionExpressStr = conditionExpressStr;
    }

    private List<ConditionExpressInfo> conditionExpressList;
    private String conditionExpressType;

    public List<ConditionExpressInfo> getConditionExpressList() {
        return conditionExpressList;
    }

    public void setConditionExpressList(List<ConditionExpressInfo> conditionExpressList) {
        this.conditionExpressList = conditionExpressList;
    }

    public String getConditionExpressType() {
        return conditionExpressType;
    }

    public void setConditionExpressType(String conditionExpressType) {
        this.conditionExpressType = conditionExpressType;
    }
}
