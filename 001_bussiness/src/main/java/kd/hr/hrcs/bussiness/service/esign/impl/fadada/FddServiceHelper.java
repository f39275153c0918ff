package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.utils.ResultUtil;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;

/**
 * Calls of the provider's open API shared by its sign services.
 */
public class FddServiceHelper {

    private FddServiceHelper() {
    }

    /** A new access token of the client's app (its id and secret); a refusal is thrown. */
    public static String getAccessToken(OpenApiClient openApiClient) {
        // No token is cached; each call asks the service for a new one.
        Map<String, String> req = new HashMap<>(4);
        req.put("appId", openApiClient.getAppId());
        // The secret goes in the request body of every token call.
        req.put("appSecret", openApiClient.getAppSecret());
        BaseRes<AccessToken> res = openApiClient.invoke("/service/get-access-token", req, AccessToken.class);
        ResultUtil.printLog(res, openApiClient.getJsonStrategy());
        // A success without data is refused too, so the caller never gets a null token from a
        // success.
        if (!res.isSuccess() || res.getData() == null) {
            throw new KDBizException("get accessToken error, " + res.getMsg());
        }
        return res.getData().getAccessToken();
    }

    /** The answer of the token call. */
    public static class AccessToken {
        private String accessToken;

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }
    }
}
