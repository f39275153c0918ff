/*
 * Asks the provider, through the configured app's open API client, for the URL where another
 * company confirms a free-sign authorisation of its seals. The request carries a fresh access
 * token, that company's open id, its seal ids, the app's business scene and the period by day. The
 * answer is logged and wrapped as a ResponseData that holds the URL string.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.hr.hrcs.bussiness.service.esign.api.AcrossCorporateAuth;
import kd.hr.hrcs.bussiness.service.esign.bo.SealAuthInfo;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.utils.ResultUtil;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;

/**
 * Free-sign authorisation of seals at the provider, through the app of the company the seals
 * are authorised to: the provider answers with the URL where the seals' company confirms it.
 */
public class FddAcrossCorporateAuth extends FddBaseService<FddConfig> implements AcrossCorporateAuth {

    public FddAcrossCorporateAuth(FddConfig config) {
        super(config);
    }

    @Override
    public String getCurBusinessId() {
        return getBusinessId();
    }

    @Override
    public ResponseData getSealFreeSignUrl(SealAuthInfo sealAuthInfo) {
        // A new client is built on each call from the configured app's id and secret and the
        // server URL setting.
        OpenApiClient client = (OpenApiClient) getConfig().initConfig();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Map<String, Object> req = new HashMap<>(8);
        req.put("accessToken", FddServiceHelper.getAccessToken(client));
        req.put("openCorpId", sealAuthInfo.getOpenCorpId());
        // The seal id set is copied into a list for the request.
        req.put("sealIds", new ArrayList<>(sealAuthInfo.getSealIds()));
        req.put("businessId", getCurBusinessId());
        // Only the day is sent, with the time of day dropped; a missing start or end date goes as
        // null rather than being left out.
        req.put("expiresTime", sealAuthInfo.getEndTime() == null ? null : day.format(sealAuthInfo.getEndTime()));
        req.put("startTime", sealAuthInfo.getStartTime() == null ? null : day.format(sealAuthInfo.getStartTime()));
        BaseRes<FreeSignUrl> res = client.invoke("/seal/free-sign/get-url", req, FreeSignUrl.class);
        ResultUtil.printLog(res, client.getJsonStrategy());
        // A success with no data also counts as a failure, carrying the service's message.
        return res.isSuccess() && res.getData() != null ? ResponseData.ok(res.getData().getFreeSignUrl()) : ResponseData.fail(res.getMsg());
    }

    /** The answer of the free-sign URL call. */
    public static class FreeSignUrl {
        /**
         * The URL from the answer's data, filled in when the client reads the response.
         */
        private String freeSignUrl;

        public String getFreeSignUrl() {
            return freeSignUrl;
        }

        public void setFreeSignUrl(String freeSignUrl) {
            this.freeSignUrl = freeSignUrl;
        }
    }
}
