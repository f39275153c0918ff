package kd.hr.hrcs.esign3rd.fadada.v51.req.user;

import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseReq;

/**
 * A call about one person of the app, known to the service by the app's own id of the person.
 */
public class UserBaseReq extends BaseReq {

    /**
     * The app's own id of the person, not the service's; UserRes returns it beside the binding
     * status.
     */
    private String clientUserId;

    public String getClientUserId() {
        return clientUserId;
    }

    public void setClientUserId(String clientUserId) {
        this.clientUserId = clientUserId;
    }
}
