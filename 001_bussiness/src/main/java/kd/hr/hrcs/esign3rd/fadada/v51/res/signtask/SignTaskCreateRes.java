package kd.hr.hrcs.esign3rd.fadada.v51.res.signtask;

/**
 * The id of the sign task created.
 */
public class SignTaskCreateRes {

    /**
     * Keep it: SignTaskBaseReq and a later void request both take this id.
     */
    private String signTaskId;

    public String getSignTaskId() {
        return signTaskId;
    }

    public void setSignTaskId(String signTaskId) {
        this.signTaskId = signTaskId;
    }
}
