/*
 * Writes one log line per e-sign answer, choosing error or info by BaseRes.isSuccess.
 */
package kd.hr.hrcs.esign3rd.fadada.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient.JsonStrategy;

/**
 * Logs the e-sign service's answers: successes as info, failures as errors.
 */
public class ResultUtil {

    private static final Log logger = LogFactory.getLog(ResultUtil.class);

    private ResultUtil() {
    }

    public static void printLog(BaseRes<?> res, JsonStrategy jsonStrategy) {
        // A null answer is logged without touching jsonStrategy; any other answer needs a non-null
        // jsonStrategy to write it.
        if (res == null) {
            logger.error("e-sign service gave no answer");
        } else if (res.isSuccess()) {
            logger.info("e-sign service answered: {}", jsonStrategy.toJson(res));
        } else {
            logger.error("e-sign service refused: " + jsonStrategy.toJson(res));
        }
    }
}
