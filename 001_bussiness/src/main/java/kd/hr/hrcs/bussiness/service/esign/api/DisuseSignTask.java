/*
 * Contract for abolishing a provider's signing flow by contract number. check returns true unless
 * an implementation overrides it.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;

/**
 * 将签章作废
 */
public interface DisuseSignTask {

    default boolean check(){
        return true;
    }
    /**
     * 作废签章流程
     * @param contractNo
     * @param signReqParam
     * @return
     */
    SignRespParam abolish(String contractNo,SignReqParam signReqParam);

}
