package kd.hr.hrcs.bussiness.service.econtract;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.econtract.ContractView;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hrcs.bussiness.service.esign.ESignConstants;
import kd.hr.hrcs.bussiness.service.esign.SignFileService;
import kd.hr.hrcs.bussiness.service.esign.SignFlowService;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.factory.BaseESignSrvFactory;
import kd.hr.hrcs.bussiness.service.esign.factory.ServiceRouter;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.FddDisuseSignTask;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.FddServiceHelper;
import kd.hr.hrcs.bussiness.service.esign.util.ESignAppCfgUtil;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.utils.ResultUtil;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;
import kd.hr.hrcs.esign3rd.fadada.v51.client.SignTaskClient;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.SignTaskActorGetUrlReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.SignTaskBaseReq;
import kd.hr.hrcs.esign3rd.fadada.v51.res.signtask.OwnerDownloadUrlRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.signtask.SignTaskActorGetUrlRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.signtask.SignTaskPreviewUrlRes;

/**
 * The e-contract service of the app (IHRCSEContractService): contracts signed through the
 * e-sign provider of the signing company, kept as sign files (`hrcs_signfile`) and sign flows
 * (`hrcs_signflow`) under their contract numbers.
 */
public class EContractService {

    /** Voids the signed contract preContractNo with a new contract of the request's files. */
    public SignRespParam abolish(String preContractNo, SignReqParam signReqParam) {
        return srvFactory(signReqParam.getLawEntityId()).getDisuseSignTask().abolish(preContractNo, signReqParam);
    }

    /** The URL where the person signs the contract, back at the request's hand-sign front URL. */
    public SignRespParam getHandSignUrl(String contractNo, SignReqParam signReqParam) {
        String signTaskId = new SignFlowService().getExtMap(signFlow(contractNo)).get("signTaskId");
        // The client of the app the contract was sent with (its sign file's).
        OpenApiClient openApiClient = new FddDisuseSignTask().getOpenApiClientByContractNo(contractNo);
        SignTaskActorGetUrlReq req = new SignTaskActorGetUrlReq();
        req.setActorId("person");
        req.setRedirectUrl(signReqParam.getHandSignFrontUrl());
        req.setSignTaskId(signTaskId);
        req.setAccessToken(FddServiceHelper.getAccessToken(openApiClient));
        BaseRes<SignTaskActorGetUrlRes> res = new SignTaskClient(openApiClient).signTaskActorGetUrl(req);
        ResultUtil.printLog(res, openApiClient.getJsonStrategy());
        if (!res.isSuccess()) {
            throw new KDBizException("get getHandSignUrl error, " + res.getMsg());
        }
        SignRespParam signRespParam = new SignRespParam(contractNo);
        signRespParam.setHandSignUrl(res.getData().getActorSignTaskUrl());
        return signRespParam;
    }

    /** Cancels the contract's sign task; false when the e-sign service refuses. */
    public boolean cancelNew(SignReqParam signReqParam, String contractNo) {
        DynamicObject flow = signFlow(contractNo);
        OpenApiClient openApiClient = new FddDisuseSignTask().getOpenApiClientByContractNo(contractNo);
        BaseRes<Object> res = new SignTaskClient(openApiClient).cancel(signTaskReq(openApiClient, flow));
        ResultUtil.printLog(res, openApiClient.getJsonStrategy());
        if (res.isSuccess()) {
            flow.set("signstatus", ESignConstants.SIGN_STATUS_SIGN_CANCELED);
            new HRBaseServiceHelper(ESignConstants.ENTITY_NAME_SIGNFLOW).updateOne(flow);
        }
        return res.isSuccess();
    }

    /** Cancels the contract's sign task (the org's contract, of the app it was sent with). */
    public boolean cancel(long org, String contractNo) {
        return cancelNew(null, contractNo);
    }

    /** Where the contract's documents are downloaded and previewed. */
    public SignRespParam getPrevAndDownNew(SignReqParam signReqParam, String contractNo) {
        DynamicObject flow = signFlow(contractNo);
        OpenApiClient openApiClient = new FddDisuseSignTask().getOpenApiClientByContractNo(contractNo);
        SignTaskClient client = new SignTaskClient(openApiClient);
        BaseRes<OwnerDownloadUrlRes> download = client.getOwnerDownloadUrl(signTaskReq(openApiClient, flow));
        ResultUtil.printLog(download, openApiClient.getJsonStrategy());
        BaseRes<SignTaskPreviewUrlRes> preview = client.getPreviewUrl(signTaskReq(openApiClient, flow));
        ResultUtil.printLog(preview, openApiClient.getJsonStrategy());
        if (!download.isSuccess() || !preview.isSuccess()) {
            throw new KDBizException("get contract download and preview url error, " + (download.isSuccess() ? preview : download).getMsg());
        }
        ContractView view = new ContractView();
        view.setDownloadUrl(download.getData().getDownloadUrl());
        view.getDownloadUrlList().add(download.getData().getDownloadUrl());
        // the service's preview page serves both the PC and the mobile browser
        view.setPreviewOfPcUrl(preview.getData().getPreviewUrl());
        view.setPreviewOfMobileUrl(preview.getData().getPreviewUrl());
        SignRespParam signRespParam = new SignRespParam(contractNo);
        signRespParam.setSealInfo(view);
        return signRespParam;
    }

    private SignTaskBaseReq signTaskReq(OpenApiClient openApiClient, DynamicObject flow) {
        SignTaskBaseReq req = new SignTaskBaseReq();
        req.setAccessToken(FddServiceHelper.getAccessToken(openApiClient));
        req.setSignTaskId(new SignFlowService().getExtMap(flow).get("signTaskId"));
        return req;
    }

    /** Whether the contract's sign flow is signed. */
    public boolean signStatus(SignReqParam signReqParam, String contractNo) {
        return ESignConstants.SIGN_STATUS_SIGNED.equals(signFlow(contractNo).getString("signstatus"));
    }

    /** Whether the contract was sent to be signed through this service (it has a sign file). */
    public boolean isKDCloudSign(String contractNo) {
        return new SignFileService().isExists(contractNo);
    }

    private DynamicObject signFlow(String contractNo) {
        DynamicObject flow = new SignFlowService().queryOneByNo(contractNo);
        if (flow == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("合同%s没有签署流程", "EContractService_1",
                    "hrmp-hrcs-business"), contractNo));
        }
        return flow;
    }

    private BaseESignSrvFactory srvFactory(Long lawEntityId) {
        ESignAppInfo appInfo = ESignAppCfgUtil.getOnlineAppInfoByCorpId(lawEntityId);
        return ServiceRouter.getSrvFactory(appInfo.getSpId(), lawEntityId);
    }
}
