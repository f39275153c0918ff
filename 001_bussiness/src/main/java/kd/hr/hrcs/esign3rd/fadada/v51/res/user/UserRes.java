package kd.hr.hrcs.esign3rd.fadada.v51.res.user;

/**
 * A person of the app and whether the person has authorised it ("authorized" or "unauthorized").
 */
public class UserRes {

    private String clientUserId;
    /**
     * Compare against the exact strings "authorized" and "unauthorized"; any other value matches
     * neither.
     */
    private String bindingStatus;

    public String getClientUserId() {
        return clientUserId;
    }

    public void setClientUserId(String clientUserId) {
        this.clientUserId = clientUserId;
    }

    public String getBindingStatus() {
        return bindingStatus;
    }

    public void setBindingStatus(String bindingStatus) {
        this.bindingStatus = bindingStatus;
    }
}
