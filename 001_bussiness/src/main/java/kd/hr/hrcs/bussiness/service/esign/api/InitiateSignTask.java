/*
 * Defines the provider steps for starting an electronic signing, and the later calls on an
 * existing contract number. toSign runs a fixed sequence. The before and after hooks are no-ops by
 * default, while uploadDoc and createSignFlow must be implemented and return key/value maps. Those
 * maps are merged into the sign-file and sign-flow rows. The contract number that SignFileService
 * generates and writes into the request ties the file row, the flow row and the response together.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import java.util.HashMap;
import java.util.Map;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hrcs.bussiness.service.esign.SignFileService;
import kd.hr.hrcs.bussiness.service.esign.SignFlowService;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;

/**
 * 发起签章任务
 */
public interface InitiateSignTask {

    /**
     * By default any app info is accepted.
     */
    default boolean check(ESignAppInfo eSignAppInfo){
        return true;
    }
    /**
     * 电子签章
     * @param signReqParam
     * @return
     */
    public default SignRespParam toSign(SignReqParam signReqParam) {
        // 上传文档前的前置操作
        beforeUploadDoc(signReqParam);
        // 保存签章文件到中间对象
        SignFileService signFileService = new SignFileService();
        // This must run before uploadDoc. It generates the contract number and sets it on the
        // request, so uploadDoc and every later step see it through getContractNo. If no unused
        // number is found, it throws before anything is uploaded.
        String contractNo = signFileService.saveSignFile(signReqParam);
        // 返回参数
        SignRespParam signRespParam = new SignRespParam(contractNo);
        // 上传文档
        HashMap<String, String> fileParams = this.uploadDoc(signReqParam);
        // 执行完上传文档的保存签章文件单据参数
        signFileService.saveExtMap(contractNo,fileParams);
        // 上传文档后的后置操作
        afterUploadDoc(signReqParam, fileParams);
        // 创建签章流程前的准备工作
        beforeCreateSignFlow(signReqParam, fileParams);
        // 保存签章流程到中间对象
        SignFlowService signFlowService = new SignFlowService();
        // The flow row is saved under the same contract number before the provider flow is
        // created. createSignFlow also receives signRespParam, so it can add to the response.
        signFlowService.saveSignFlow(signReqParam, signReqParam.getContractNo());
        // 创建签章流程
        HashMap<String, String> flowParams = createSignFlow(signReqParam, fileParams, signRespParam);
        // The provider's flow parameters are merged into the flow row saved just above.
        signFlowService.saveExtMap(signReqParam.getContractNo(),flowParams);
        // 创建签章流程后的后置操作
        afterCreateSignFlow(signReqParam, fileParams);
        // The response holds the contract number from its construction, plus whatever
        // createSignFlow set on it.
        return signRespParam;
    }

    /***
     * 多文档合并成一份合同并签署
     */
    public default SignRespParam multFileToSign(SignReqParam signReqParam) {
        // 上传文档前的前置操作
        beforeUploadDoc(signReqParam);
        // 保存签章文件到中间对象
        SignFileService signFileService = new SignFileService();
        // The step sequence is identical to toSign, so any handling of several documents comes
        // from the implementations of uploadDoc and createSignFlow.
        String contractNo = signFileService.saveSignFile(signReqParam);
        // 返回参数
        SignRespParam signRespParam = new SignRespParam(contractNo);
        // 上传文档
        HashMap<String, String> fileParams = this.uploadDoc(signReqParam);
        // 执行完上传文档的保存签章文件单据参数
        signFileService.saveExtMap(contractNo,fileParams);
        // 上传文档后的后置操作
        afterUploadDoc(signReqParam, fileParams);
        // 创建签章流程前的准备工作
        beforeCreateSignFlow(signReqParam, fileParams);
        // 保存签章流程到中间对象
        SignFlowService signFlowService = new SignFlowService();
        // As in toSign, the flow row is saved before the provider flow is created.
        signFlowService.saveSignFlow(signReqParam, signReqParam.getContractNo());
        // 创建签章流程
        HashMap<String, String> flowParams = createSignFlow(signReqParam, fileParams, signRespParam);
        // Flow parameters are merged under the contract number held in the request.
        signFlowService.saveExtMap(signReqParam.getContractNo(),flowParams);
        // 创建签章流程后的后置操作
        afterCreateSignFlow(signReqParam, fileParams);
        // The response is the same object passed to createSignFlow.
        return signRespParam;
    }

    /**
     * 上传文档前设置
     * @param signReqParam
     */
    public default void beforeUploadDoc(SignReqParam signReqParam) {}

    /**
     * 上传文档
     * @param signReqParam
     * @return
     */
    HashMap<String, String> uploadDoc(SignReqParam signReqParam);

    /**
     * 上传文档后操作
     * @param signReqParam
     */
    public default void afterUploadDoc(SignReqParam signReqParam, HashMap<String, String> params) {
    }

    /**
     * 创建签章流程前操作
     * @param signReqParam
     */
    public default void beforeCreateSignFlow(SignReqParam signReqParam, HashMap<String, String> fileParams) {}

    /**
     * 创建签章流程
     * @param signReqParam
     * @return
     */
    HashMap<String, String> createSignFlow(SignReqParam signReqParam, HashMap<String, String> fileParams, SignRespParam signRespParam);

    /**
     * 创建签章流程后操作
     * @param signReqParam
     */
    public default void afterCreateSignFlow(SignReqParam signReqParam, HashMap<String, String> fileParams) {}

    /**
     * 获取手签URL
     * @param signReqParam
     * @return
     */
    SignRespParam getHandSignUrl(String contractNo,SignReqParam signReqParam);

    /**
     * 签署
     * @param signReqParam
     * @return
     */
    SignRespParam sign(SignReqParam signReqParam, String contractNo);

    /**
     * 获取合同预览与下载链接
     * @param signReqParam
     * @return
     */
    SignRespParam getPrevAndDown(SignReqParam signReqParam, String contractNo);

    /**
     * 取消签署流程
     * @param signReqParam
     * @return
     */
    boolean  cancel(SignReqParam signReqParam, String contractNo);

    /**
     * 获取签章任务状态
     * @return
     */
    Map getSignTaskStatus(SignReqParam signReqParam, String contractNo);

    /**
     * Whether the request's person has authorised signing with the provider; one that asks for no
     * authorisation has every person authorised.
     */
    default boolean authStatus(SignReqParam signReqParam) {
        // The default reports every person as authorised.
        return true;
    }
}
