package kd.hr.hrcs.bussiness.strategy;

import kd.hr.hbp.common.mservice.HRMServiceResult;

/**
 * 管理关系对外接口的公共处理.
 */
public class StrategyApiServiceHelper {

    /** A fresh result, successful until a step says otherwise. */
    public static HRMServiceResult getResult() {
        HRMServiceResult result = new HRMServiceResult();
        // Success starts true, so a failing step must set it false itself.
        result.setSuccess(true);
        return result;
    }
}
