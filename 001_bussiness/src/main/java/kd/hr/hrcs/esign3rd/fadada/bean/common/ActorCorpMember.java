package kd.hr.hrcs.esign3rd.fadada.bean.common;

/**
 * A member of a corporate signer who signs for it.
 */
public class ActorCorpMember {

    /**
     * The value is written under memberId; a null value is left out of the request.
     */
    private String memberId;

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }
}
