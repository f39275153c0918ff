package kd.hr.hrcs.esign3rd.fadada.v51.req.user;

/**
 * The URL where the person authorises the app: who the person says to be (name, certificate, mobile) and where the
 * page goes back to when done.
 */
public class GetUserAuthUrlReq extends UserBaseReq {

    private String redirectUrl;
    private String userName;
    /**
     * Carried as given with no check here; unlike CancelActor, no certificate type travels beside
     * the number.
     */
    private String userIdentNo;
    private String mobile;

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserIdentNo() {
        return userIdentNo;
    }

    public void setUserIdentNo(String userIdentNo) {
        this.userIdentNo = userIdentNo;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
