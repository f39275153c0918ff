package kd.hr.hrcs.bussiness.service.econtract;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The tenant's registration with the e-contract billing (charge) service (`hrcs_chargeregister`)
 * and the calls to that service, whose base URL the system setting {@link #CHARGE_URL_PROPERTY}
 * holds.
 */
public class EcontractChargeServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(EcontractChargeServiceHelper.class);
    public static final String CHARGE_URL_PROPERTY = "hrcs.charge.serverurl";
    private static final HRBaseServiceHelper REGISTER = new HRBaseServiceHelper("hrcs_chargeregister");
    /**
     * Connect timeout in milliseconds: 3000 is 3 s.
     */
    private static final int CONNECT_TIMEOUT = 3000;
    /**
     * Read timeout in milliseconds: 65000 is 65 s.
     */
    private static final int READ_TIMEOUT = 65000;

    private EcontractChargeServiceHelper() {
    }

    /** The registration (userstatus, tid and the rest). */
    public static DynamicObject getChargeInfo(Object pk) {
        return REGISTER.queryOne(pk);
    }

    /** The billing service's base URL; empty when the setting is not made. */
    public static String getChargeDoman() {
        // Read from a JVM system property. When it is unset the base is empty, and request URLs
        // consist of the path alone.
        return System.getProperty(CHARGE_URL_PROPERTY, "");
    }

    /** Releases the tenant id bound at the billing service: {success, msg}. */
    public static JSONObject unBindTid(String tid) {
        Map<String, Object> param = new HashMap<>(4);
        param.put("tid", tid);
        // Tenant and account come from the current request context, so this must run inside a
        // request.
        param.put("tenantid", RequestContext.get().getTenantId());
        param.put("accountId", RequestContext.get().getAccountId());
        JSONObject result = new JSONObject();
        try {
            JSONObject answer = JSON.parseObject(HttpClientUtils.post(getChargeDoman() + "/tenant/cloud_auth/unbind_tid.do", null,
                    param, CONNECT_TIMEOUT, READ_TIMEOUT));
            // Success only when the answer's code is 0. A null answer, a missing code or any other
            // code is a failure.
            result.put("success", answer != null && Integer.valueOf(0).equals(answer.getInteger("code")));
            result.put("msg", answer == null ? null : answer.getString("info"));
        } catch (Exception e) {
            LOGGER.error("unBindTid error", e);
            result.put("success", false);
            result.put("msg", e.getMessage());
        }
        return result;
    }

    /** Keeps the tenant id bound at the billing service on the registration. */
    public static void updateChargeTid(Object pk, String tid) {
        DynamicObject register = REGISTER.queryOne(pk);
        // An unknown registration is left alone; nothing is created.
        if (register != null) {
            register.set("tid", tid);
            REGISTER.updateOne(register);
        }
    }
}
