package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu.CallBackEventType;

/**
 * 回调事件
 */
public interface CallBackEvent {

    /**
     * By default every implementation passes the check.
     */
    default boolean check(){
        return true;
    }

    /**
     * 创建印章
     * @param sealName
     * @return
     */
    String sealCreate(String sealName);
    /**
     * 印章验证
     * @param sealId
     * @return
     */
    String sealVerify(String sealId, CallBackEventType eventType);

    /**
     * 法人认证
     * @param legalPersonName
     */
    void corporateAuth(String legalPersonName);

    /**
     * 签章任务已签署
     * @param contractNo
     */
    void signTaskSigned(String contractNo);
    /**
     * 签章任务签署失败
     * @param contractNo
     */
    void signTaskSignFailed(String contractNo);

    /**
     * 签章任务拒签
     * @param contractNo
     */
    void signTaskSignRejected(String contractNo);


    /**
     * 签章任务结束
     * @param contractNo
     */
    void signTaskSignFinished(String contractNo);

    /**
     * 印章授权自动签署达到最大使用次数
     * @param sealId
     */
    void sealAuthorizeFreeSign(String sealId);

    /**
     * 签章流程取消
     * @param contractNo
     */
    void  cancelTask(String contractNo);

    /**
     * 签章流程作废
     * @param contractNo
     */
    void  abolishTask(String contractNo );
}
