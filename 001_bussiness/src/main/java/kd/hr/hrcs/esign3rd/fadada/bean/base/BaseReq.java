package kd.hr.hrcs.esign3rd.fadada.bean.base;

/**
 * A request to the e-sign service; the access token goes with every call but the token request.
 */
public class BaseReq {

    /**
     * This value is written with the request body; fastjson leaves a null token out.
     */
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
