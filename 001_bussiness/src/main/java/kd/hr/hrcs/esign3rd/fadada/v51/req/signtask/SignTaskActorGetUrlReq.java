package kd.hr.hrcs.esign3rd.fadada.v51.req.signtask;

import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseReq;

/**
 * Asks for the URL where a signer of a task signs, and where the signer goes afterwards.
 */
public class SignTaskActorGetUrlReq extends BaseReq {

    private String signTaskId;
    private String actorId;
    /**
     * Where the signer lands after signing; in the test the signing URL ends with this value.
     */
    private String redirectUrl;

    public String getSignTaskId() {
        return signTaskId;
    }

    public void setSignTaskId(String signTaskId) {
        this.signTaskId = signTaskId;
    }

    public String getActorId() {
        return actorId;
    }

    public void setActorId(String actorId) {
        this.actorId = actorId;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }
}
