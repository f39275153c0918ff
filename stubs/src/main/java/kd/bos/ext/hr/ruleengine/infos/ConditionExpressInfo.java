// Stand-in for the host's HR rule engine: one entry of a rule's expression list, a condition name
// and the logical operator that joins it to the next one.
package kd.bos.ext.hr.ruleengine.infos;

public class ConditionExpressInfo {

    private String name;
    private String logical;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogical() {
        return logical;
    }

    public void setLogical(String logical) {
        this.logical = logical;
    }
}
