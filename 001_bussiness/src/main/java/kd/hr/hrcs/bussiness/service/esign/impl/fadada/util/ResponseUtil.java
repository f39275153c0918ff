package kd.hr.hrcs.bussiness.service.esign.impl.fadada.util;

import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;

/**
 * Reading provider answers.
 */
public class ResponseUtil {

    private ResponseUtil() {
    }

    /** No answer, or a failed one. */
    public static boolean invokeFail(ResponseData responseData) {
        // A null answer counts as a failure, so callers need no separate null check.
        return responseData == null || !responseData.isSuccess();
    }
}
