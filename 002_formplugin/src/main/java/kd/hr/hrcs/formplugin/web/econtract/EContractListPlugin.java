/*
 * Handles custom no-op operations on the electronic-contract list by reloading the first selected
 * record, building a SignReqParam from its fields, and calling the matching IHRCSEContractService
 * method through HRMServiceHelper.invokeBizService. Results come back as notifications, and some
 * handlers also write fields back to the record through the shared serviceHelper. Each status
 * handler expects an order: toSign sets the contract number, and authorization must succeed before
 * getHandSignUrl is allowed. The abolish flow has two steps: a modal form opens first, and the
 * service call runs in closedCallBack once the form returns.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.econtract.ContractView;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.template.HRBasedataList;

import org.apache.commons.lang.StringUtils;

public class EContractListPlugin extends HRBasedataList{
	private static final Log LOGGER = LogFactory.getLog(EContractListPlugin.class);
	
	/**
	 * Bound to the same entity that the abolish form opens; every handler uses it both to load
	 * records (queryOne) and to save them (updateOne).
	 */
	private HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_contractest");
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Only Donothing operations are handled here; any other operation source passes through
		// without action.
		if(args.getSource() instanceof Donothing) {
			Donothing op = (Donothing)args.getSource();
			String key = op.getOperateKey();
			ListSelectedRowCollection listSelectedData = args.getListSelectedData();
			// Only the first selected row is used, even when several rows are selected, and its
			// key is read before the operate key is matched.
			Object primaryKeyValue = listSelectedData.get(0).getPrimaryKeyValue();
			
			// Every branch reloads the record through getDyoInfo, so the handlers see all fields
			// listed there, not only the columns shown in the list.
			if("tosign".equals(key)) {
				DynamicObject dyoInfo = getDyoInfo(primaryKeyValue);
				toSign(dyoInfo);
			}else if("queryauthstatus".equals(key)) {
				DynamicObject dyoInfo = getDyoInfo(primaryKeyValue);
				queryAuthStatus(dyoInfo);
			}else if("gethandsignurl".equals(key)) {
				DynamicObject dyoInfo = getDyoInfo(primaryKeyValue);
				getHandSignUrl(dyoInfo);
			}else if("querysignstatus".equals(key)) {
				DynamicObject dyoInfo = getDyoInfo(primaryKeyValue);
				querysignstatus(dyoInfo);
			}else if("previewanddown".equals(key)) {
				DynamicObject dyoInfo = getDyoInfo(primaryKeyValue);
				getprevanddwn(dyoInfo);
			}else if("companysign".equals(key)) {
				DynamicObject dyoInfo = getDyoInfo(primaryKeyValue);
				companysign(dyoInfo);
			}else if("contcancel".equals(key)) {
				DynamicObject dyoInfo = getDyoInfo(primaryKeyValue);
				cancle(dyoInfo);
			}else if("iskdcloudsign".equals(key)) {
				DynamicObject dyoInfo = getDyoInfo(primaryKeyValue);
				isKDCloudSign(dyoInfo);
			}else if("abolishsignflow".equals(key)) {
				// This branch calls no service yet: it opens a modal form carrying the current
				// contract number as preContractNo, and the abolish call runs later in
				// closedCallBack under the same action id.
				DynamicObject dyoInfo = getDyoInfo(primaryKeyValue);
				BillShowParameter fsp = new BillShowParameter();
				fsp.setFormId("hrcs_contractest");
				
				fsp.setCustomParam("preContractNo", dyoInfo.getString("number"));

				fsp.getOpenStyle().setShowType(ShowType.Modal);
				fsp.setCloseCallBack(new CloseCallBack(this, "abolishsignflow"));
				fsp.setCaption(ResManager.loadKDString("解除劳动合同", "EContractListPlugin_0", "hrmp-hbp-formplugin", new Object[0]));
				getView().showForm(fsp);
				
			}
			
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// Closing the form without returning data gives a null map and ends here.
		if("abolishsignflow".equals(actionId)) {
			Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
			if(returnData == null) {
				return;
			}

			String formType = (String) returnData.get("abolishsignflow");
			// The form must return the string "1" under the "abolishsignflow" key; any other
			// value, or no value, skips the abolish call.
			if (!HRStringUtils.equals("1", formType)) {
				return;
			}
			Object returnRst = returnData.get("abolishsignflow");
			Object operationResult = returnData.get("operationResult");
			String preContractNo = (String) returnData.get("preContractNo");
			// operationResult is used as a primary key and reloaded, so it must identify a record
			// of the bound entity; preContractNo is the number that existed before the form
			// opened.
			DynamicObject dyoInfo = getDyoInfo(operationResult);
			
			abolishSignFlow(preContractNo,dyoInfo);
			
		}
	}

	/**
	 * Only reports which signing channel the service reports for this contract number; nothing is
	 * written back.
	 */
	private void isKDCloudSign(DynamicObject dyoInfo) {
		String contractNo = dyoInfo.getString("number");
		LOGGER.info("to isKDCloudSign contractNo{}",contractNo);
		boolean isKDCloudSign = (boolean)HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSEContractService","isKDCloudSign", new Object[] {contractNo});
		LOGGER.info("to isKDCloudSign rst{}",isKDCloudSign);
		getView().showSuccessNotification(" success, isKDCloudSign = " + isKDCloudSign);
	}

	/**
	 * Sends the previous contract number plus a request built from the reloaded record. The
	 * returned contract number replaces the record's number. An empty auth URL means no
	 * authorization is needed, so the hand-sign URL is stored and authstatus is set true.
	 * Otherwise the auth URL is stored and the user must authorize and then fetch the hand-sign
	 * URL again. The record is saved in both cases.
	 */
	private void abolishSignFlow(String number,DynamicObject dyoInfo) {
		SignReqParam sqp = getSignReqParam(dyoInfo);
		SignRespParam srp = (SignRespParam)HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSEContractService", "abolish", new Object[] {number,sqp});
		
		String authUrl = srp.getAuthUrl();
		dyoInfo.set("number", srp.getContractNo());
		if(StringUtils.isEmpty(authUrl)) {
			String signHandUrl = srp.getHandSignUrl();
			dyoInfo.set("signurl", signHandUrl);
			dyoInfo.set("authstatus", true);
			getView().showSuccessNotification("getHandSignUrl success");
		}else {
			dyoInfo.set("authurl", authUrl);
			getView().showTipNotification("need auth and repeat getHandSignUrl");
		}
		serviceHelper.updateOne(dyoInfo);
	}

	/**
	 * Rejects records without a contract number before any service call. The boolean result is
	 * only shown to the user and never stored.
	 */
	private void cancle(DynamicObject dyoInfo) {
		String contractNo = dyoInfo.getString("number");
		if(StringUtils.isEmpty(contractNo)) {
			throw new KDBizException("contractNo is null");
		}
		Long naturalId = 100000L;
		SignReqParam sqp = getSignReqParam(dyoInfo);
		
		long lawentity = dyoInfo.getLong("lawentity.id");
		boolean cancelRst = false;
		// A non-zero legal-entity id selects cancelNew with the full request; a zero id falls back
		// to cancel, keyed by the org id.
		if(0 != lawentity) {
			LOGGER.info("to cancelNew contractNo{}",contractNo);
			cancelRst = (boolean)HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSEContractService", "cancelNew", new Object[] {sqp,contractNo});
			LOGGER.info("to cancelNew rst{}",cancelRst);
		}else {
			LOGGER.info("to cancel contractNo{}",contractNo);
			cancelRst = (boolean)HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSEContractService", "cancel", new Object[] {dyoInfo.getLong("org"),contractNo});
			LOGGER.info("to cancel rst{}",cancelRst);
		}
		
		if(cancelRst) {
			getView().showSuccessNotification("success");
		}else {
			getView().showTipNotification("fail");
		}
	}

	/**
	 * Requires a contract number and at least one attachment; getSignReqParam has already shown
	 * the tip when it returns null.
	 */
	private void companysign(DynamicObject dyoInfo) {
		String contractNo = dyoInfo.getString("number");
		if(StringUtils.isEmpty(contractNo)) {
			throw new KDBizException("contractNo is null");
		}
		Long templateId = dyoInfo.getLong("econttmp.id");
		Long naturalId = 100000L;
		LOGGER.info("to getprevanddwn contractNo{}",contractNo);
		SignReqParam sqp = getSignReqParam(dyoInfo);
		if(sqp == null) {
			return;
		}
		SignRespParam srp;
		// genSignReqParam clears the template type id whenever econttmp is set, so only a record
		// with templatetype and no econttmp goes to sign. For example, templatetype id 5 with
		// econttmp empty calls sign with type 5, while a record with both set calls signNew.
		if(sqp.getTemplateTypeId() == null || sqp.getTemplateTypeId().longValue() == 0) {
			SignReqParam signReqParam = new SignReqParam(dyoInfo.getLong("org"), sqp.getTemplateId(), sqp.getTemplateTypeId(), false);
			signReqParam.setLawEntityId(dyoInfo.getLong("lawentity.id"));
			srp = (SignRespParam)HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSEContractService", "signNew", new Object[] {signReqParam,contractNo});
		}else {
			srp = (SignRespParam)HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSEContractService", "sign", new Object[] {dyoInfo.getLong("org"),sqp.getTemplateTypeId(),contractNo});
		}
		
		LOGGER.info("to getprevanddwn rst{}",srp);
		
		
		ContractView sealInfo = srp.getSealInfo();
		// Shows the seal result as text: every download URL joined by commas, then the PC and
		// mobile preview URLs.
		getView().showMessage("download:" + String.join(",", sealInfo.getDownloadUrlList()) + "\r previewpc:" + sealInfo.getPreviewOfPcUrl() + "\n previewmobile:" + sealInfo.getPreviewOfMobileUrl());
	}
	
	/**
	 * Asks for preview and download links through getPrevAndDownNew. Unlike companysign, it shows
	 * the single download URL field rather than the list.
	 */
	private void getprevanddwn(DynamicObject dyoInfo) {
		String contractNo = dyoInfo.getString("number");
		if(StringUtils.isEmpty(contractNo)) {
			throw new KDBizException("contractNo is null");
		}
		Long naturalId = 100000L;
		SignReqParam sqp = getSignReqParam(dyoInfo);
		LOGGER.info("to getprevanddwn contractNo{}",contractNo);
		SignRespParam srp = (SignRespParam)HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSEContractService", "getPrevAndDownNew", new Object[] {sqp,contractNo});
		LOGGER.info("to getprevanddwn rst{}",srp);
		ContractView sealInfo = srp.getSealInfo();
		getView().showMessage("download:" + sealInfo.getDownloadUrl() + "\r previewpc:" + sealInfo.getPreviewOfPcUrl() + "\n previewmobile:" + sealInfo.getPreviewOfMobileUrl());
	}
	
	/**
	 * Reports whether signing has finished: true means signed, false means still in progress. The
	 * record is not updated.
	 */
	private void querysignstatus(DynamicObject dyoInfo) {
		String contractNo = dyoInfo.getString("number");
		if(StringUtils.isEmpty(contractNo)) {
			throw new KDBizException("contractNo is null");
		}
		Long templateId = 100000L;
		Long naturalId = dyoInfo.getLong("person.id");
		Long candidateId = dyoInfo.getLong("candidate.id");
		LOGGER.info("to querysignstatus personid{},candidate{}",naturalId,candidateId);
		SignReqParam sqp = getSignReqParam(dyoInfo);
		boolean signStatus = (boolean)HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSEContractService", "signStatus", new Object[] {sqp,contractNo});
		LOGGER.info("to querysignstatus rst{}",signStatus);
		if(signStatus) {
			getView().showSuccessNotification("sign success");
		}else {
			getView().showTipNotification("signing!");
		}
	}
	
	
	/**
	 * Only a positive result is saved. It sets authstatus, the flag that getHandSignUrl requires
	 * before it will fetch a signing URL.
	 */
	private void queryAuthStatus(DynamicObject dyoInfo) {
		String contractNo = dyoInfo.getString("number");
		if(StringUtils.isEmpty(contractNo)) {
			throw new KDBizException("contractNo is null");
		}
		Long templateId = 100000L;
		Long naturalId = dyoInfo.getLong("person.id");
		Long candidateId = dyoInfo.getLong("candidate.id");
		LOGGER.info("to queryAuthStatus personid{},candidate{}",naturalId,candidateId);
		SignReqParam sqp = getSignReqParam(dyoInfo);
		boolean authStatus = (boolean)HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSEContractService", "authStatus", new Object[] {sqp});
		LOGGER.info("to queryAuthStatus rst{}",authStatus);
		if(authStatus) {
			dyoInfo.set("authstatus", true);
			serviceHelper.updateOne(dyoInfo);
			getView().showSuccessNotification("auth success");
		}else {
			getView().showTipNotification("authing!");
		}
	}
	
	private void getHandSignUrl(DynamicObject dyoInfo) {
		String contractNo = dyoInfo.getString("number");
		boolean authstatus = dyoInfo.getBoolean("authstatus");
		// Both a contract number (set by toSign) and a stored authstatus (set by toSign when no
		// auth is needed, or by queryAuthStatus) are required.
		if(StringUtils.isEmpty(contractNo) || !authstatus) {
			throw new KDBizException("contractNo is null or unauth");
		}
		// Reads only the first attachment, so at least one attachment must exist.
		DynamicObject fileinfo = dyoInfo.getDynamicObjectCollection("attachmentfield").get(0).getDynamicObject("fbasedataid");
		String url = fileinfo.getString("url");
		String allFileName = fileinfo.getString("name");
		// Strips everything from the last ".pdf" onward, e.g. "offer.pdf" gives "offer". A name
		// without ".pdf" is kept whole.
		int pdfIndex = allFileName.lastIndexOf(".pdf");
		String fileName = pdfIndex < 0 ? allFileName : allFileName.substring(0, pdfIndex);
		// The request is built by genSignReqParam directly, not by getSignReqParam, so the
		// attachment list is not added to it through addFile.
		SignReqParam sqp = genSignReqParam(dyoInfo, fileName, url);
		LOGGER.info("to getHandSignUrl personid{},candidate{}",sqp.getNaturalId(),sqp.getCandidateId());
		SignRespParam srp2 = (SignRespParam)HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSEContractService", "getHandSignUrl", new Object[] {contractNo,sqp});
		LOGGER.info("to getHandSignUrl rst{}",srp2);
		String handSignUrl = srp2.getHandSignUrl();
		// The URL is set before the empty check. When it is empty, the exception stops the method
		// before updateOne, so nothing is saved.
		dyoInfo.set("signurl", handSignUrl);
		if(StringUtils.isEmpty(handSignUrl)) {
			throw new KDBizException("can not get handsign url");
		}
		getView().showSuccessNotification("getHandSignUrl success");
		serviceHelper.updateOne(dyoInfo);
	}
	
	private void toSign(DynamicObject dyoInfo) {
		// ishandsign blocks a second sign request for the same record. It is set true after the
		// service returns, whatever the outcome.
		if(dyoInfo.getBoolean("ishandsign")) {
			getView().showTipNotification("repeat sign");
			return;
		}
		SignReqParam sqp = getSignReqParam(dyoInfo);
		if(sqp == null) {
			return;
		}
		LOGGER.info("to sign personid{},candidate{}",sqp.getNaturalId(),sqp.getCandidateId());
		SignRespParam signRespParam = (SignRespParam)HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSEContractService", "toSign", new Object[] {sqp});
		LOGGER.info("to sign rst{}",signRespParam);
		dyoInfo.set("ishandsign", true);
		String authUrl = signRespParam.getAuthUrl();
		String contractNo = signRespParam.getContractNo();
		
		// The service's contract number overwrites the record's number. The later status, cancel,
		// preview and company-sign handlers rely on this number being present.
		dyoInfo.set("number", contractNo);
		// Same branching as abolishSignFlow: with no auth URL, the hand-sign URL is stored and
		// authstatus is set true. Otherwise the auth URL is saved for the user to visit first.
		if(StringUtils.isEmpty(authUrl)) {
			String signHandUrl = signRespParam.getHandSignUrl();
			dyoInfo.set("signurl", signHandUrl);
			dyoInfo.set("authstatus", true);
			getView().showSuccessNotification("getHandSignUrl success");
		}else {
			dyoInfo.set("authurl", authUrl);
			getView().showTipNotification("need auth and repeat getHandSignUrl");
		}
		
		serviceHelper.updateOne(dyoInfo);
	}

	/**
	 * Returns null, after showing a tip, when the record has no attachments. Otherwise it returns
	 * the base request with one addFile entry per attachment, in collection order.
	 */
	private SignReqParam getSignReqParam(DynamicObject dyoInfo) {
		DynamicObjectCollection collection = dyoInfo.getDynamicObjectCollection("attachmentfield");
		if(collection.isEmpty()) {
			getView().showTipNotification("file is null");
			return null;
		}
		SignReqParam sqp = genSignReqParam(dyoInfo,"","");
		for(DynamicObject dynamicObject : collection) {
			DynamicObject fileinfo = dynamicObject.getDynamicObject("fbasedataid");
			String url = fileinfo.getString("url");
			String allFileName = fileinfo.getString("name");
			// An attachment name without ".pdf" is sent whole. "contract.pdf" is
			// sent as "contract".
			int pdfIndex = allFileName.lastIndexOf(".pdf");
			String fileName = pdfIndex < 0 ? allFileName : allFileName.substring(0, pdfIndex);
			sqp.addFile(fileName, url);
		}
		return sqp;
	}

	/**
	 * Maps record fields one to one onto the request. org is used both as the org and the fiorg,
	 * and the legal-entity id and person/candidate ids are copied as they are.
	 */
	private SignReqParam genSignReqParam(DynamicObject dyoInfo,String fileName,String filePath) {
		long org = dyoInfo.getLong("org");
		// Starts with the econttmp id as the template, no template type, and the record's autosign
		// flag; the branch below may then change the template fields.
		SignReqParam signReqParam = new SignReqParam(org, dyoInfo.getLong("econttmp.id"), null,dyoInfo.getBoolean("autosign"));
		signReqParam.setFiorg(org);
		signReqParam.setLawEntityId(dyoInfo.getLong("lawentity.id"));
		
		signReqParam.setSignMode(dyoInfo.getString("signmode"));
		signReqParam.setHandSignFrontUrl(dyoInfo.getString("handsignfronturl"));
		signReqParam.setAuthFrontUrl(dyoInfo.getString("authfronturl"));
		signReqParam.setNaturalId(dyoInfo.getLong("person.id"));
		signReqParam.setCandidateId(dyoInfo.getLong("candidate.id"));
		signReqParam.setName(dyoInfo.getString("name"));
		signReqParam.setIdentity(dyoInfo.getString("identity"));
		signReqParam.setMobile(dyoInfo.getString("mobile"));
		signReqParam.setBusinessId(dyoInfo.getString("businessid"));
		signReqParam.setAppNum(dyoInfo.getString("appnum"));
		signReqParam.setCloud(dyoInfo.getString("cloud"));
		
		DynamicObject templateTypeDyo = dyoInfo.getDynamicObject("templatetype");
		DynamicObject econtractDyo = dyoInfo.getDynamicObject("econttmp");

		
		if((templateTypeDyo != null && econtractDyo != null)) {
			//以电子合同为准
			signReqParam.setTemplateTypeId(null);
			signReqParam.setTemplateId(dyoInfo.getDynamicObject("econttmp").getLong("id"));
		}else if (templateTypeDyo != null) {
			signReqParam.setTemplateTypeId(templateTypeDyo.getLong("id"));
		}else if (econtractDyo != null) {
			signReqParam.setTemplateId(econtractDyo.getLong("id"));
		}
		// identitytype must be present; its id is sent as a decimal string, for example id 42
		// becomes "42".
		signReqParam.setIdentityType(String.valueOf(dyoInfo.getDynamicObject("identitytype").getLong("id")));
		return signReqParam;
	}

	/**
	 * Any field that a handler reads from dyoInfo, or writes back before updateOne, must be in
	 * this list, because queryOne loads only these properties for the given primary key.
	 */
	private DynamicObject getDyoInfo(Object primaryKeyValue) {
		String selectField = "number,econttmp,person,candidate,name,mobile,cloud,org,identity,templatetype,identitytype,"
				+ "businessid,appnum,autosign,signmode,handsignfronturl,authfronturl,authstatus,ishandsign,attachmentfield"
				+ ",authurl,signurl,personsignway,lawentity,expirestime";
		return serviceHelper.queryOne(selectField, primaryKeyValue);
	}
}
