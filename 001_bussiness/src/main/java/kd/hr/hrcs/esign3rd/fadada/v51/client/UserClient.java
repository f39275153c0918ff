package kd.hr.hrcs.esign3rd.fadada.v51.client;

import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.v51.req.user.GetUserAuthUrlReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.user.UserBaseReq;
import kd.hr.hrcs.esign3rd.fadada.v51.res.user.GetUserAuthUrlRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.user.UserRes;

/**
 * Persons of the app: whether a person has authorised the app (real-name authentication done), and the URL where
 * the person does it.
 */
public class UserClient {

    private final OpenApiClient openApiClient;

    public UserClient(OpenApiClient openApiClient) {
        this.openApiClient = openApiClient;
    }

    /**
     * get reports whether the person has authorised the app, and getUserAuthUrl gives the URL
     * where the person does it. Both return a failure as a code rather than throwing.
     */
    public BaseRes<UserRes> get(UserBaseReq req) {
        return openApiClient.invoke("/user/get", req, UserRes.class);
    }

    public BaseRes<GetUserAuthUrlRes> getUserAuthUrl(GetUserAuthUrlReq req) {
        return openApiClient.invoke("/user/get-auth-url", req, GetUserAuthUrlRes.class);
    }
}
