/*
 * Runs a contract's sign task with the provider through an app's open API client. createSignFlow
 * uses the configured app's client and returns the new task id. The calls by contract number take
 * the client from the app on the contract's sign file and the task id from the contract's stored
 * sign flow. Requests here carry an access token fetched just before them, and each answer is
 * logged before it is checked. Refusals are thrown as business errors, except in cancel, which
 * reports them as false.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.econtract.ContractView;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hrcs.bussiness.service.esign.ESignConstants;
import kd.hr.hrcs.bussiness.service.esign.SignFlowService;
import kd.hr.hrcs.bussiness.service.esign.api.InitiateSignTask;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.utils.ResultUtil;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;
import kd.hr.hrcs.esign3rd.fadada.v51.client.SignTaskClient;
import kd.hr.hrcs.esign3rd.fadada.v51.client.UserClient;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.CancelSignTaskCreateReq.CancelDoc;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.SignTaskBaseReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.SignTaskCreateReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.user.GetUserAuthUrlReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.user.UserBaseReq;
import kd.hr.hrcs.esign3rd.fadada.v51.res.signtask.OwnerDownloadUrlRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.signtask.SignTaskCreateRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.signtask.SignTaskPreviewUrlRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.user.GetUserAuthUrlRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.user.UserRes;

/**
 * Sign tasks with the provider: a new task of the uploaded documents with the template's signers
 * and fields (as a void task has them), the person's sign URL, the documents' download and
 * preview URLs, cancelling, and the task's status as the contract's sign flow keeps it. A person who has
 * not authorised the app (real-name authentication with the service) gets the URL to do it instead of a sign URL.
 */
public class FddInitiateSignTask extends FddDisuseSignTask implements InitiateSignTask {

    public FddInitiateSignTask() {
    }

    public FddInitiateSignTask(FddConfig config) {
        super(config);
    }

    @Override
    public HashMap<String, String> createSignFlow(SignReqParam signReqParam, HashMap<String, String> fileParams, SignRespParam signRespParam) {
        // The configured app's client is used here, since no sign file is read at creation.
        OpenApiClient openApiClient = (OpenApiClient) getConfig().initConfig();
        DynamicObject contTplDyo = getDynamiTplDyo(signReqParam);
        // The template's sign type decides the documents and actors, and whether the person's
        // authorisation is checked.
        String signType = contTplDyo.getString("signtype");
        SignTaskCreateReq req = new SignTaskCreateReq();
        req.setAccessToken(FddServiceHelper.getAccessToken(openApiClient));
        req.setSignTaskSubject(signReqParam.getFileName());
        // The task starts as soon as it is created; the contract number travels as the transaction
        // reference and the app's business scene as businessId.
        req.setDocSource("selfUpload");
        req.setAutoStart(true);
        req.setBusinessId(getBusinessId());
        req.setTransReferenceId(signReqParam.getContractNo());
        List<CancelDoc> docs = new ArrayList<>();
        // Documents are numbered from 1 and each takes its file id from fileParams under the same
        // number: with two file names, doc "1" pairs with fileId1 and doc "2" with fileId2.
        for (int i = 0; i < signReqParam.getFileNameList().size(); i++) {
            docs.add(getDoc(signType, contTplDyo, signReqParam, fileParams, String.valueOf(i + 1),
                    signReqParam.getFileNameList().get(i), fileParams.get("fileId" + (i + 1))));
        }
        req.setDocs(docs);
        req.setActors(getActors(signType, signReqParam, contTplDyo));
        BaseRes<SignTaskCreateRes> res = new SignTaskClient(openApiClient).create(req);
        ResultUtil.printLog(res, openApiClient.getJsonStrategy());
        // A refused creation throws before any URL is asked for, so the caller gets no task id.
        if (!res.isSuccess()) {
            throw new KDBizException("createSignFlow error," + res.getMsg());
        }
        HashMap<String, String> result = new HashMap<>(16);
        // The task id is put in the result on every successful path, the authorisation one
        // included.
        result.put("signTaskId", res.getData().getSignTaskId());
        // a person who has not authorised the app yet is sent to authorise first; the sign URL is asked for later
        String authUrl = "2".equals(signType) || "3".equals(signType) ? getAuthUrl(openApiClient, signReqParam) : null;
        // Only sign types "2" and "3" reach this branch; returning here leaves personSignUrl
        // unset, although the task has already been created and started.
        if (authUrl != null) {
            result.put("personAuthUrl", authUrl);
            signRespParam.setAuthUrl(authUrl);
            return result;
        }
        String signUrl = getPersonSignUrl(signType, res.getData().getSignTaskId(), signReqParam);
        // A null or empty sign URL is left out of both the result and signRespParam.
        if (signUrl != null && !signUrl.isEmpty()) {
            result.put("personSignUrl", signUrl);
            signRespParam.setHandSignUrl(signUrl);
        }
        return result;
    }

    @Override
    public SignRespParam getHandSignUrl(String contractNo, SignReqParam signReqParam) {
        // The client comes from the app on the contract's sign file, which may differ from this
        // service's configured app.
        OpenApiClient openApiClient = getOpenApiClientByContractNo(contractNo);
        String signUrl = getActorSignUrl(openApiClient, signTaskId(signFlow(contractNo)), signReqParam);
        SignRespParam signRespParam = new SignRespParam(contractNo);
        signRespParam.setHandSignUrl(signUrl);
        return signRespParam;
    }

    /** The company signs with its seal free of verification as the task starts; its contract's documents. */
    @Override
    public SignRespParam sign(SignReqParam signReqParam, String contractNo) {
        return getPrevAndDown(signReqParam, contractNo);
    }

    @Override
    public SignRespParam getPrevAndDown(SignReqParam signReqParam, String contractNo) {
        // One request, with one access token, serves both the download call and the preview call.
        OpenApiClient openApiClient = getOpenApiClientByContractNo(contractNo);
        SignTaskClient client = new SignTaskClient(openApiClient);
        SignTaskBaseReq req = signTaskReq(openApiClient, signFlow(contractNo));
        BaseRes<OwnerDownloadUrlRes> download = client.getOwnerDownloadUrl(req);
        ResultUtil.printLog(download, openApiClient.getJsonStrategy());
        BaseRes<SignTaskPreviewUrlRes> preview = client.getPreviewUrl(req);
        ResultUtil.printLog(preview, openApiClient.getJsonStrategy());
        // Both calls are made before either is checked; the message is the download's when it
        // failed, otherwise the preview's.
        if (!download.isSuccess() || !preview.isSuccess()) {
            throw new KDBizException("get contract download and preview url error, " + (download.isSuccess() ? preview : download).getMsg());
        }
        ContractView view = new ContractView();
        view.setDownloadUrl(download.getData().getDownloadUrl());
        // The single download URL is also the only entry added to the list.
        view.getDownloadUrlList().add(download.getData().getDownloadUrl());
        // the service's preview page serves both the PC and the mobile browser
        view.setPreviewOfPcUrl(preview.getData().getPreviewUrl());
        view.setPreviewOfMobileUrl(preview.getData().getPreviewUrl());
        SignRespParam signRespParam = new SignRespParam(contractNo);
        signRespParam.setSealInfo(view);
        return signRespParam;
    }

    /** Cancels the task; false when the service refuses. The flow is then cancelled. */
    @Override
    public boolean cancel(SignReqParam signReqParam, String contractNo) {
        // A missing sign file, sign configuration or sign flow throws here instead of returning
        // false.
        OpenApiClient openApiClient = getOpenApiClientByContractNo(contractNo);
        DynamicObject flow = signFlow(contractNo);
        BaseRes<Object> res = new SignTaskClient(openApiClient).cancel(signTaskReq(openApiClient, flow));
        ResultUtil.printLog(res, openApiClient.getJsonStrategy());
        // Only a successful cancel changes the stored flow; after a refusal its status stays as it
        // was.
        if (res.isSuccess()) {
            flow.set("signstatus", ESignConstants.SIGN_STATUS_SIGN_CANCELED);
            new HRBaseServiceHelper(ESignConstants.ENTITY_NAME_SIGNFLOW).updateOne(flow);
        }
        return res.isSuccess();
    }

    /** {signStatus: the flow's status, signTaskId}. */
    @Override
    public Map getSignTaskStatus(SignReqParam signReqParam, String contractNo) {
        // Reads the stored flow only and asks the service nothing, so the status is whatever was
        // last saved.
        DynamicObject flow = signFlow(contractNo);
        Map<String, String> status = new HashMap<>(4);
        status.put("signStatus", flow.getString("signstatus"));
        status.put("signTaskId", signTaskId(flow));
        return status;
    }

    /** Whether the request's person has authorised the app with the service (real-name authentication done). */
    @Override
    public boolean authStatus(SignReqParam signReqParam) {
        // Checks with the configured app, unlike the contract-number calls, which use the sign
        // file's app.
        OpenApiClient openApiClient = (OpenApiClient) getConfig().initConfig();
        return authorised(openApiClient, FddServiceHelper.getAccessToken(openApiClient), signReqParam);
    }

    /** {@link #authStatus} through the client and access token the caller holds. */
    private boolean authorised(OpenApiClient openApiClient, String accessToken, SignReqParam signReqParam) {
        UserBaseReq req = new UserBaseReq();
        req.setAccessToken(accessToken);
        req.setClientUserId(clientUserId(signReqParam));
        BaseRes<UserRes> res = new UserClient(openApiClient).get(req);
        ResultUtil.printLog(res, openApiClient.getJsonStrategy());
        // A failed lookup throws rather than counting as not authorised.
        if (!res.isSuccess()) {
            throw new KDBizException("get authStatus error, " + res.getMsg());
        }
        // Any other binding status, a null one included, counts as not authorised.
        return "authorized".equals(res.getData().getBindingStatus());
    }

    /** The URL where the person authorises the app, back at the request's auth front URL; null when already authorised. */
    private String getAuthUrl(OpenApiClient openApiClient, SignReqParam signReqParam) {
        // One token serves both the status check and the URL request.
        String accessToken = FddServiceHelper.getAccessToken(openApiClient);
        if (authorised(openApiClient, accessToken, signReqParam)) {
            return null;
        }
        GetUserAuthUrlReq req = new GetUserAuthUrlReq();
        req.setAccessToken(accessToken);
        req.setClientUserId(clientUserId(signReqParam));
        req.setRedirectUrl(signReqParam.getAuthFrontUrl());
        req.setUserName(signReqParam.getName());
        req.setUserIdentNo(signReqParam.getIdentity());
        req.setMobile(signReqParam.getMobile());
        BaseRes<GetUserAuthUrlRes> res = new UserClient(openApiClient).getUserAuthUrl(req);
        ResultUtil.printLog(res, openApiClient.getJsonStrategy());
        if (!res.isSuccess()) {
            throw new KDBizException("get authUrl error, " + res.getMsg());
        }
        return res.getData().getAuthUrl();
    }

    /** The app's id of the person with the service: the natural person's id, else the candidate's. */
    private static String clientUserId(SignReqParam signReqParam) {
        // naturalId 123 gives "person123"; a null or 0 naturalId with candidate 45 gives
        // "candidate45". The status check and the auth URL request both build the id here, so they
        // refer to the same user.
        Long naturalId = signReqParam.getNaturalId();
        return naturalId != null && naturalId != 0L ? "person" + naturalId : "candidate" + signReqParam.getCandidateId();
    }

    private SignTaskBaseReq signTaskReq(OpenApiClient openApiClient, DynamicObject flow) {
        // Each request built here fetches its own access token.
        SignTaskBaseReq req = new SignTaskBaseReq();
        req.setAccessToken(FddServiceHelper.getAccessToken(openApiClient));
        req.setSignTaskId(signTaskId(flow));
        return req;
    }

    private static String signTaskId(DynamicObject flow) {
        // The task id is read from the flow's ext map under the key signTaskId.
        return new SignFlowService().getExtMap(flow).get("signTaskId");
    }

    private static DynamicObject signFlow(String contractNo) {
        // Every contract-number call goes through here, so a contract without a flow throws
        // instead of passing on null.
        DynamicObject flow = new SignFlowService().queryOneByNo(contractNo);
        if (flow == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("合同%s没有签署流程", "FddInitiateSignTask_0",
                    "hrmp-hrcs-business"), contractNo));
        }
        return flow;
    }
}
