package kd.hr.hrcs.esign3rd.fadada.v51.res.user;

/**
 * The URL where the person authorises the app.
 */
public class GetUserAuthUrlRes {

    /**
     * After authorising, the page returns to the redirectUrl of GetUserAuthUrlReq.
     */
    private String authUrl;

    public String getAuthUrl() {
        return authUrl;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }
}
