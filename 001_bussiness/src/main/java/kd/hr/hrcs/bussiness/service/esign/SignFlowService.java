package kd.hr.hrcs.bussiness.service.esign;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.econtract.SignReqParam;

/**
 * 签章流程服务: the sign flow of a contract (`hrcs_signflow`), under the contract number of its
 * sign file, with the provider's flow parameters (such as "signTaskId") in its KEY/VALUE entry.
 */
public class SignFlowService {

    private final HRBaseServiceHelper signFlowServiceHelper = new HRBaseServiceHelper(ESignConstants.ENTITY_NAME_SIGNFLOW);

    /** The flow of the contract number, or null. */
    public DynamicObject queryOneByNo(String billNo) {
        // Only these fields are read. The KEY/VALUE entry is included so that getExtMap can read
        // the provider parameters.
        return signFlowServiceHelper.queryOne("id,billno,signstatus,signconfig.id,lawentity,templateid,templatetypeid,"
                + "entryentity.KEY,entryentity.VALUE", new QFilter(ESignConstants.ENTITY_PROPERTY_BILLNO, QFilter.equals, billNo));
    }

    /** Saves a new flow of the contract, waiting to be signed, with the sign configuration of its sign file. */
    public void saveSignFlow(SignReqParam signReqParam, String contractNo) {
        DynamicObject flow = signFlowServiceHelper.generateEmptyDynamicObject();
        flow.set(ESignConstants.ENTITY_PROPERTY_BILLNO, contractNo);
        // The flow copies the sign configuration of the contract's sign file. With no sign file,
        // the flow has none.
        DynamicObject signFile = new SignFileService().queryOneByNo(contractNo);
        if (signFile != null) {
            flow.set("signconfig", signFile.getLong("signconfig.id"));
        }
        flow.set("cloud", signReqParam.getCloud());
        flow.set("appnum", signReqParam.getAppNum());
        flow.set("businessid", signReqParam.getBusinessId());
        flow.set("lawentity", signReqParam.getLawEntityId());
        flow.set("templateid", signReqParam.getTemplateId());
        flow.set("templatetypeid", signReqParam.getTemplateTypeId());
        // A new flow starts waiting to be signed.
        flow.set("signstatus", ESignConstants.SIGN_STATUS_WAIT_SIGN);
        flow.set("billstatus", "C");
        signFlowServiceHelper.saveOne(flow);
    }

    /** Merges the parameters into the flow's KEY/VALUE entry; an unknown number is ignored. */
    public void saveExtMap(String billNo, Map<String, String> params) {
        DynamicObject flow = queryOneByNo(billNo);
        // An unknown contract number saves nothing.
        if (flow == null) {
            return;
        }
        // The given parameters are merged into the existing entry, not written in place of it.
        SignFileService.mergeExtMap(flow, ESignConstants.ENTITY_NAME_SIGNFLOW, params);
        signFlowServiceHelper.saveOne(flow);
    }

    /** The flow's parameters; empty for no flow or a row of another entity. */
    public Map<String, String> getExtMap(DynamicObject signFlow) {
        return SignFileService.getExtMap(signFlow, ESignConstants.ENTITY_NAME_SIGNFLOW);
    }
}
