package kd.hr.hrcs.bussiness.service.econtract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hrcs.bussiness.service.esign.ESignConstants;
import kd.hr.hrcs.bussiness.service.esign.SignFileService;
import kd.hr.hrcs.bussiness.service.esign.api.InitiateSignTask;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.factory.BaseESignSrvFactory;
import kd.hr.hrcs.bussiness.service.esign.factory.ServiceRouter;
import kd.hr.hrcs.bussiness.service.esign.util.ESignAppCfgUtil;

/**
 * The e-contract service of the app (IHRCSEContractService): contracts signed through the
 * e-sign provider of the signing company (its online app), kept as sign files (`hrcs_signfile`)
 * and sign flows (`hrcs_signflow`) under their contract numbers; a sent contract is handled by
 * the provider of the app it was sent with.
 */
public class EContractService {

    /** Sends the request's files to be signed: a new contract number and the person's sign URL, or the URL where the person authorises first. */
    public SignRespParam toSign(SignReqParam signReqParam) {
        // A new contract is routed by the law entity's current online app. Calls on an existing
        // contract route through signTask, by the app recorded on its sign file.
        return srvFactory(signReqParam.getLawEntityId()).getInitiateSignTask().toSign(signReqParam);
    }

    /** Voids the signed contract preContractNo with a new contract of the request's files. */
    public SignRespParam abolish(String preContractNo, SignReqParam signReqParam) {
        return srvFactory(signReqParam.getLawEntityId()).getDisuseSignTask().abolish(preContractNo, signReqParam);
    }

    /** The URL where the person signs the contract, back at the request's hand-sign front URL. */
    public SignRespParam getHandSignUrl(String contractNo, SignReqParam signReqParam) {
        return signTask(contractNo).getHandSignUrl(contractNo, signReqParam);
    }

    /** Whether the contract's sign flow is signed. */
    public boolean signStatus(SignReqParam signReqParam, String contractNo) {
        // True only when signStatus equals SIGN_STATUS_SIGNED. Any other or missing status counts
        // as not signed.
        return ESignConstants.SIGN_STATUS_SIGNED.equals(signTask(contractNo).getSignTaskStatus(signReqParam, contractNo).get("signStatus"));
    }

    /** Where the contract's documents are downloaded and previewed. */
    public SignRespParam getPrevAndDownNew(SignReqParam signReqParam, String contractNo) {
        return signTask(contractNo).getPrevAndDown(signReqParam, contractNo);
    }

    /** The company's signing of the contract, with where its documents are downloaded and previewed. */
    public SignRespParam signNew(SignReqParam signReqParam, String contractNo) {
        return signTask(contractNo).sign(signReqParam, contractNo);
    }

    /** The company's signing of the org's contract of the sign type. */
    public SignRespParam sign(long org, Long templateTypeId, String contractNo) {
        // A request is built from just the org and sign type.
        return signTask(contractNo).sign(new SignReqParam(org, null, templateTypeId, false), contractNo);
    }

    /** Cancels the contract's sign task; false when the e-sign service refuses. */
    public boolean cancelNew(SignReqParam signReqParam, String contractNo) {
        return signTask(contractNo).cancel(signReqParam, contractNo);
    }

    /** Cancels the org's contract's sign task. */
    public boolean cancel(long org, String contractNo) {
        return signTask(contractNo).cancel(null, contractNo);
    }

    /** Whether the contract was sent to be signed through this service (it has a sign file). */
    public boolean isKDCloudSign(String contractNo) {
        // Only the existence of a sign file for the number is checked.
        return new SignFileService().isExists(contractNo);
    }

    /** Whether the request's person has authorised signing with the provider of the law entity's online app. */
    public boolean authStatus(SignReqParam signReqParam) {
        return srvFactory(signReqParam.getLawEntityId()).getInitiateSignTask().authStatus(signReqParam);
    }

    /** The sign tasks of the provider of the app the contract was sent with. */
    private InitiateSignTask signTask(String contractNo) {
        DynamicObject signFile = new SignFileService().queryOneByNo(contractNo);
        // With no sign file, or a sign file without a sign configuration, the provider can't be
        // determined, so the contract is refused.
        if (signFile == null || signFile.getLong("signconfig.id") == 0L) {
            throw new KDBizException(String.format(ResManager.loadKDString("合同%s没有签章配置", "EContractService_1",
                    "hrmp-hrcs-business"), contractNo));
        }
        ESignAppInfo appInfo = ESignAppCfgUtil.getESignAppInfo(signFile.getLong("signconfig.id"));
        // The provider comes from the app's sp id and corporate id. A sent contract therefore
        // stays with the app it was sent with, even if the law entity's online app changes.
        return ServiceRouter.getSrvFactory(appInfo.getSpId(), appInfo.getCorporateId()).getInitiateSignTask();
    }

    private BaseESignSrvFactory srvFactory(Long lawEntityId) {
        // Uses the law entity's online app.
        return ServiceRouter.getSrvFactory(ESignAppCfgUtil.getOnlineAppInfoByCorpId(lawEntityId));
    }
}
