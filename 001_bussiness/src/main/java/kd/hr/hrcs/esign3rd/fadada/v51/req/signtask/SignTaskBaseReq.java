package kd.hr.hrcs.esign3rd.fadada.v51.req.signtask;

import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseReq;

/**
 * A call about one sign task: cancelling it, or the URLs where it is downloaded and previewed.
 */
public class SignTaskBaseReq extends BaseReq {

    /**
     * The only field; it holds the id that SignTaskCreateRes returns.
     */
    private String signTaskId;

    public String getSignTaskId() {
        return signTaskId;
    }

    public void setSignTaskId(String signTaskId) {
        this.signTaskId = signTaskId;
    }
}
