package kd.hr.hrcs.esign3rd.fadada.v51.res.signtask;

/**
 * The URL where the signer signs the task.
 */
public class SignTaskActorGetUrlRes {

    /**
     * Given for one signer of one task; each other signer needs its own request.
     */
    private String actorSignTaskUrl;

    public String getActorSignTaskUrl() {
        return actorSignTaskUrl;
    }

    public void setActorSignTaskUrl(String actorSignTaskUrl) {
        this.actorSignTaskUrl = actorSignTaskUrl;
    }
}
