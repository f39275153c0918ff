// Stand-in for the host's HR base layer: whether a rule matched one business record, and why not.
package kd.hr.hbp.business.extpoint.permission.dyna;

public class RuleMatchResponseBO {

    private boolean match;
    private String msg;

    public RuleMatchResponseBO(boolean match, String msg) {
        this.match = match;
        this.msg = msg;
    }

    public boolean isMatch() {
        return match;
    }

    public void setMatch(boolean match) {
        this.match = match;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "RuleMatchResponseBO{match=" + match + ", msg=" + msg + "}";
    }
}
