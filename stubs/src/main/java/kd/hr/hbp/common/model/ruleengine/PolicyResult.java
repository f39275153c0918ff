// Stand-in for the host's HR rule engine: what a policy's rule gave for one input (the rule matched
// and the label value id it yields).
package kd.hr.hbp.common.model.ruleengine;

import java.io.Serializable;

public class PolicyResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ruleNumber;
    private boolean match;
    private Object result;

    public PolicyResult() {
    }

    public PolicyResult(String ruleNumber, boolean match, Object result) {
        this.ruleNumber = ruleNumber;
        this.match = match;
        this.result = result;
    }

    public String getRuleNumber() {
        return ruleNumber;
    }

    public boolean isMatch() {
        return match;
    }

    public Object getResult() {
        return result;
    }
}
