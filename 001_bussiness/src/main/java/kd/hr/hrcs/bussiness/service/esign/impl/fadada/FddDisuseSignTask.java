/*
 * Cancels an already started e-sign task on the external e-sign platform by creating an "abolish"
 * sign task that points at the earlier task. abolish drives the whole path: it saves the new sign
 * file record, uploads every file to the platform (upload URL, HTTP PUT, then processing into a
 * platform file id), and saves the flow record. It then builds the cancel request from the
 * contract template: one document per file, plus person and/or corp actors chosen by the
 * template's sign type. The resulting task id, and a hand-sign URL for person signers, are written
 * back through the file and flow services' ext maps.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.econtract.EContemplateService;
import kd.hr.hrcs.bussiness.service.econtract.EContractServiceHelper;
import kd.hr.hrcs.bussiness.service.esign.SignFileService;
import kd.hr.hrcs.bussiness.service.esign.SignFlowService;
import kd.hr.hrcs.bussiness.service.esign.api.DisuseSignTask;
import kd.hr.hrcs.bussiness.service.esign.util.ESignAppCfgUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignCOSealMgrUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignDBServiceUtil;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.bean.common.ActorCorpMember;
import kd.hr.hrcs.esign3rd.fadada.bean.common.Field;
import kd.hr.hrcs.esign3rd.fadada.bean.common.FieldPosition;
import kd.hr.hrcs.esign3rd.fadada.bean.common.Notification;
import kd.hr.hrcs.esign3rd.fadada.utils.ResultUtil;
import kd.hr.hrcs.esign3rd.fadada.v51.client.DocClient;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;
import kd.hr.hrcs.esign3rd.fadada.v51.client.SignTaskClient;
import kd.hr.hrcs.esign3rd.fadada.v51.req.doc.FddFileUrl;
import kd.hr.hrcs.esign3rd.fadada.v51.req.doc.FileProcessReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.doc.GetUploadUrlReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.CancelSignTaskCreateReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.CancelSignTaskCreateReq.CancelActor;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.CancelSignTaskCreateReq.CancelDoc;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.CancelSignTaskCreateReq.CancelSignActorField;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.CancelSignTaskCreateReq.CancelSignConfigInfo;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.CancelSignTaskCreateReq.CancelSignTaskActor;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.SignTaskActorGetUrlReq;
import kd.hr.hrcs.esign3rd.fadada.v51.res.doc.FileProcessRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.doc.GetUploadUrlRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.signtask.CancelSignTaskCreateRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.signtask.SignTaskActorGetUrlRes;

/**
 * DisuseSignTask implementation whose FddConfig supplies both the OpenApiClient used for every
 * platform call and the spId used for corp and seal lookups.
 */
public class FddDisuseSignTask extends FddBaseService<FddConfig> implements DisuseSignTask {

    private static final Log logger = LogFactory.getLog(FddDisuseSignTask.class);

    public FddDisuseSignTask() {
    }

    /**
     * The config passed here is what getConfig() returns throughout the class.
     */
    public FddDisuseSignTask(FddConfig config) {
        super(config);
    }

    /**
     * The order matters: uploadDoc must finish first, because createAbolishSignFlow reads the
     * "fileId1".."fileIdN" keys it returns to fill each document's file id.
     */
    @Override
    public SignRespParam abolish(String preContractNo, SignReqParam signReqParam) {
        //保存文件
        SignFileService signFileService = new SignFileService();
        // saveSignFile links the new record to preContractNo and returns the contract number used
        // for the response and for the file ext map.
        String contractNo = signFileService.saveSignFile(signReqParam, preContractNo);
        SignRespParam signRespParam = new SignRespParam(contractNo);
        //上传文件到三方平台
        HashMap<String, String> fileParams = uploadDoc(signReqParam);
        // Stores the per-file "fddFileUrlN" and "fileIdN" entries against the contract returned
        // above.
        signFileService.saveExtMap(contractNo, fileParams);
        //保存流程
        SignFlowService signFlowService = new SignFlowService();
        // The flow is saved under the request's own contract number, the same key later used to
        // attach the task id and sign URL.
        signFlowService.saveSignFlow(signReqParam, signReqParam.getContractNo());
        //创建作废签署流程
        HashMap<String, String> flowParams = createAbolishSignFlow(signReqParam, fileParams, signRespParam, preContractNo);
        signFlowService.saveExtMap(signReqParam.getContractNo(), flowParams);
        return signRespParam;
    }

    /**
     * Builds one CancelSignTaskCreateReq from the previous contract's task id, the uploaded files
     * and the template's signers, then submits it. Any platform failure becomes a KDBizException.
     */
    public HashMap<String, String> createAbolishSignFlow(SignReqParam signReqParam,
                                                         HashMap<String, String> fileParams, SignRespParam signRespParam, String preContractNo) {
        HashMap<String, String> result = new HashMap<>(16);
        OpenApiClient openApiClient = (OpenApiClient) this.getConfig().initConfig();
        // The template's "signtype" decides which actors and document fields are built: "1" corp
        // only, "2" person only, "3" both.
        DynamicObject contTplDyo = getDynamiTplDyo(signReqParam);//获取合同模板
        String signType = contTplDyo.getString("signtype");//1 单位签署     2 个人签署     3 双方签署
        // 创建客户端实例签署任务客户端
        SignTaskClient signTaskClient = new SignTaskClient(openApiClient);
        //获取accessToken
        String accessToken = FddServiceHelper.getAccessToken(openApiClient);
        CancelSignTaskCreateReq createSignTaskReq = new CancelSignTaskCreateReq();
        createSignTaskReq.setAccessToken(accessToken);
        // Fills the previous task id and the initiator before the rest of the request is set.
        getPreContractInfo(signReqParam, preContractNo, createSignTaskReq);
        //上传的文件名称(不含后缀)
        createSignTaskReq.setSignTaskSubject(signReqParam.getFileName());
        createSignTaskReq.setDocSource("selfUpload");//自主上传
        createSignTaskReq.setExpiresTime(null);//null无超过期时间
        createSignTaskReq.setAutoStart(true);
        // The business id comes from the base service, not from the request.
        createSignTaskReq.setBusinessId(getBusinessId());
        createSignTaskReq.setCertCAOrg(null);
        // The request's contract number is sent as the reference id, so the platform task can be
        // matched back to this contract.
        createSignTaskReq.setTransReferenceId(signReqParam.getContractNo());
        List<CancelDoc> docs = Lists.newArrayListWithCapacity(16);
        // Document ids are 1-based strings that pair with uploadDoc's keys. With two files, docs
        // "1" and "2" take fileId1 and fileId2. A missing key yields a null file id.
        for (int i = 0; i < signReqParam.getFileNameList().size(); i++) {
            docs.add(this.getDoc(signType, contTplDyo, signReqParam, fileParams, String.valueOf((i + 1)),
                    signReqParam.getFileNameList().get(i), fileParams.get("fileId" + (i + 1))));
        }
        createSignTaskReq.setDocs(docs);
        List<CancelSignTaskActor> actors = getActors(signType, signReqParam, contTplDyo);
        createSignTaskReq.setActors(actors);
        // autoStart is true, so the abolish task starts when it is created.
        BaseRes<CancelSignTaskCreateRes> res = signTaskClient.abolishSignTask(createSignTaskReq);
        //打印返回结果
        ResultUtil.printLog(res, openApiClient.getJsonStrategy());
        if (res.isSuccess()) {
            // The abolished task id, not the previous task's id, is what gets stored as
            // "signTaskId".
            String signTaskId = (res.getData()).getAbolishedSignTaskId();
            result.put("signTaskId", signTaskId);
            // For sign type "1" no person URL is requested, so the "personSignUrl" key stays
            // absent and no hand-sign URL is set.
            String signUrl = getPersonSignUrl(signType, signTaskId, signReqParam);//获取手签URL
            if (!HRStringUtils.isEmpty(signUrl)) {
                result.put("personSignUrl", signUrl);
                //保存到签署信息
                signRespParam.setHandSignUrl(signUrl);
            }
            return result;
        } else {
            throw new KDBizException("createSignFlow error," + res.getMsg());
        }
    }

    //获取前置合同的相关信息以及法大大返回的签署任务id
    private void getPreContractInfo(SignReqParam signReqParam, String preContractNo, CancelSignTaskCreateReq createSignTaskReq) {
        // 签署流程
        SignFlowService signFlowService = new SignFlowService();
        DynamicObject flowSignDyn = signFlowService.queryOneByNo(preContractNo);
        Map<String, String> signFlowExtMap = signFlowService.getExtMap(flowSignDyn);
        //设置签署任务ID
        createSignTaskReq.setSignTaskId(signFlowExtMap.get("signTaskId"));
        // The initiator of the abolish is the owner corp's open id, resolved from spId and the
        // request's legal entity.
        CancelSignTaskCreateReq.AbolishedInitiator abolishedInitiator = new CancelSignTaskCreateReq.AbolishedInitiator();
        abolishedInitiator.setInitiatorId(this.getOwnerOpenCorpId(signReqParam));
        createSignTaskReq.setAbolishedInitiator(abolishedInitiator);
    }

    /**
     * Auto sealing applies only when the template's "sealway" is exactly "1".
     */
    private boolean isAutoSign(DynamicObject dynamicObject) {
        return "1".equals(dynamicObject.getString("sealway"));
    }

    /**
     * A template type id takes precedence over a template id. For example, type 0 with template 5
     * loads template 5 directly, while type 7 loads whatever template that sign config references.
     * If both are null or 0, it throws.
     */
    protected DynamicObject getDynamiTplDyo(SignReqParam signReqParam) {
        DynamicObject contTplDyo;
        if (longIsEmpty(signReqParam.getTemplateTypeId()) && longIsEmpty(signReqParam.getTemplateId())) {
            throw new KDBizException(ResManager.loadKDString("签署配置和签署类型都为空", "EContractSignApiService_7", "hrmp-hrcs-business", new Object[0]));
        }
        if (longIsEmpty(signReqParam.getTemplateTypeId())) {
            contTplDyo = EContemplateService.queryEContplInfo(signReqParam.getTemplateId());
        } else {
            //获取签署类型中配置的模板
            DynamicObject econtemplatetype = EContractServiceHelper.getSignConfig(signReqParam.getTemplateTypeId());
            // The sign config's "template" reference must be set; its id selects the template
            // record.
            contTplDyo = EContemplateService.queryEContplInfo(econtemplatetype.getDynamicObject("template").getLong("id"));
        }
        return contTplDyo;
    }

    /**
     * Treats 0 the same as null, so an unset id passed as 0 counts as empty.
     */
    private boolean longIsEmpty(Long naturalId) {
        return naturalId == null || naturalId == 0L;
    }

    /**
     * 获取签署方及参数
     */
    protected List<CancelSignTaskActor> getActors(String signType, SignReqParam signReqParam, DynamicObject contTplDyo) {
        List<CancelSignTaskActor> addActors = new ArrayList<>();
        int order = 10;
        int orderStep = "1".equals(signReqParam.getSignMode()) ? -1 : 1;
        // Stays null unless the person branch runs and the template has "signidea". The corp
        // branch reuses whatever value is here.
        List<String> verifyMethods = null; // 个人签署约束方式
        if ("2".equals(signType) || "3".equals(signType)) {
            //个人签署方
            String actorId = "person";
            String actorType = "person";
            String actorName = signReqParam.getName();
            String[] permissions = {"sign"};
            String actorOpenId = null;
            String actorFDDId = null;
            ActorCorpMember[] actorCorpMembers = null;
            String identNameForMatch = signReqParam.getName();//实名认证姓名
            String certNoForMatch = signReqParam.getIdentity();//证件号码
            Notification notification = Notification.getInstance(false, "mobile", signReqParam.getMobile());
            CancelActor person = getActor(actorId, actorType, actorName, permissions, actorOpenId, actorFDDId, actorCorpMembers,
                    identNameForMatch, certNoForMatch, notification);
            // Maps identity types to certificate types: "1020" passport, "1040" taiwan, "1060"
            // hk_macao, and anything else, including null, id_card.
            if ("1020".equals(signReqParam.getIdentityType())) {
                person.setCertType("passport");
            } else if ("1040".equals(signReqParam.getIdentityType())) {
                person.setCertType("taiwan");
            } else if ("1060".equals(signReqParam.getIdentityType())) {
                person.setCertType("hk_macao");
            } else {
                person.setCertType("id_card");
            }
            person.setCertNoForMatch(signReqParam.getIdentity());

            //获取签署信息
            List<CancelSignActorField> signFields = Lists.newArrayListWithCapacity(16);
            // One person field per file, named "person1", "person2" and so on, with its doc id set
            // to the same number. These names must equal the field names that fields() puts on
            // each document.
            for (int i = 0; i < signReqParam.getFileNameList().size(); i++) {
                CancelSignActorField addSignFieldInfo = this.getAddSignFieldInfo(String.valueOf(i + 1), null, "person" + (i + 1), null, false);
                signFields.add(addSignFieldInfo);
            }
            Boolean blockHere = false;//跳转到此人签署
            Boolean requestVerifyFree = false;//是否设置个人免验证
            Boolean joinByLink = true;//签署人通过链接加入
            Boolean readingToEnd = contTplDyo.getBoolean("lastpageflag");
            Boolean readtimeflag = (Boolean) contTplDyo.get("readtimeflag");
            String readingTime = null;
            // A "readingtime" of "0" is turned into null rather than passed on.
            if (readtimeflag) {
                readingTime = contTplDyo.getString("readingtime").equals("0") ? null : contTplDyo.getString("readingtime");
            }
            if (!HRStringUtils.isEmpty(contTplDyo.getString("signidea"))) {
                // Empty entries from the comma split are dropped, e.g. "a,,b" becomes [a, b].
                String[] split = contTplDyo.getString("signidea").split(",");
                verifyMethods = new ArrayList<String>(Arrays.asList(split));
                verifyMethods.removeIf(method -> HRStringUtils.equals("", method));
            }
            //获取签署配置信息
            CancelSignConfigInfo signConfigInfo = getAddSignConfigInfo(order++, blockHere, requestVerifyFree,
                    this.getSignerSignMethod(contTplDyo), true, verifyMethods, joinByLink, readingToEnd, readingTime, false);

            CancelSignTaskActor addPerson = new CancelSignTaskActor();
            addPerson.setActor(person);
            addPerson.setSignFields(signFields);
            addPerson.setSignConfigInfo(signConfigInfo);
            addActors.add(addPerson);
        }
        if ("1".equals(signType) || "3".equals(signType)) {
            //单位签署方
            List<ActorCorpMember> actorCorpMembers = new ArrayList<>();
            Notification corpNotification = null;
            // Corp name comes from the legal entity record; it is null when the request has no
            // legal entity id.
            String corpName = this.getCorpName(signReqParam);
            String openCorpId = this.getOwnerOpenCorpId(signReqParam);
            // The corp actor carries the owner's open corp id, an empty member array and no
            // notification.
            CancelActor corp = getActor("corp", "corp", corpName, new String[]{"sign"}, openCorpId,
                    null,
                    actorCorpMembers.toArray(new ActorCorpMember[actorCorpMembers.size()]),
                    null, null, corpNotification);

            //获取签署信息
            List<CancelSignActorField> signFields = Lists.newArrayListWithCapacity(16);
            for (int i = 0; i < signReqParam.getFileNameList().size(); i++) {
                // The seal id is looked up again for every file with identical arguments. It is
                // null unless the template auto-seals.
                Long corpSealId = getAutoSignSealId(signReqParam, contTplDyo, contTplDyo.getLong("sealtypeid.id"));
                CancelSignActorField addSignFieldInfo = this.getAddSignFieldInfo(String.valueOf(i + 1), null, "corp" + (i + 1), corpSealId, false);
                signFields.add(addSignFieldInfo);
            }
            // For the corp signer, verification-free signing is requested exactly when the
            // template auto-seals.
            CancelSignConfigInfo signConfigInfo = getAddSignConfigInfo(order + orderStep, true, this.isAutoSign(contTplDyo), "unlimited",
                     false, verifyMethods, true, false, null, false);

            CancelSignTaskActor addCorp = new CancelSignTaskActor();
            addCorp.setActor(corp);
            addCorp.setSignFields(signFields);
            addCorp.setSignConfigInfo(signConfigInfo);
            addActors.add(addCorp);
        }
        return addActors;
    }

    /**
     * spId must parse as a long; otherwise Long.parseLong throws NumberFormatException.
     */
    private String getOwnerOpenCorpId(SignReqParam signReqParam) {
        String spId = getConfig().getSpId();
        Long corporateId = signReqParam.getLawEntityId();
        logger.info("getOpenCorpId reqParams:spId={}  corporateId={}", spId, corporateId);
        return ESignAppCfgUtil.getOwnerOpenCorpId(Long.parseLong(spId), corporateId);
    }

    /**
     * 4=不限制签署方式
     * 1.手写签名
     * 2.标准电子签章
     * 3.AI智能签章
     *
     * @param contTplDyo
     * @return
     */

    private String getSignerSignMethod(DynamicObject contTplDyo) {
        String signWay = contTplDyo.getString("personsignway");
        if (!HRStringUtils.isEmpty(signWay)) {
            if (signWay.contains("4")) {
                return "unlimited";
            }
            if (signWay.contains("1")) {
                return "hand_write";
            }
            if (signWay.contains("2")) {
                return "standard";
            }
            if (signWay.contains("3")) {
                return "ai_hand_write";
            }
        }
        return "unlimited";
    }

    /**
     * Returns null for a null or 0 legal entity id; otherwise reads "name" from the hbss_lawentity
     * record.
     */
    private String getCorpName(SignReqParam signReqParam) {
        String result = null;
        if (signReqParam.getLawEntityId() == null || signReqParam.getLawEntityId() == 0) {
            return result;
        } else {
            HRBaseServiceHelper lawHelper = new HRBaseServiceHelper("hbss_lawentity");
            DynamicObject dynObj = lawHelper.queryOne(signReqParam.getLawEntityId());
            return dynObj.getString("name");
        }
    }

    /**
     * Returns a seal id only when the template auto-seals and its sign type includes a corp ("1"
     * or "3"). A missing seal record yields null. A lookup exception is turned into a message
     * naming the corp and the seal type.
     */
    private Long getAutoSignSealId(SignReqParam signReqParam, DynamicObject contTplDyo, Long sealTypeId) {
        if (!isAutoSign(contTplDyo)) {
            return null;
        }
        String signType = contTplDyo.getString("signtype");
        //签署方为单位时才需要获取印章id
        if ("1".equals(signType) || "3".equals(signType)) {
            logger.info("getAutoSignSealId spid={},LawEntityId={},sealtypeid={}", getConfig().getSpId(), signReqParam.getLawEntityId(), sealTypeId);
            try {
                // Seals are looked up by service-provider id, legal entity and seal type together.
                DynamicObject sealDyn = ESignCOSealMgrUtil.querySealBySealType(Long.valueOf(Long.parseLong(getConfig().getSpId())),
                        signReqParam.getLawEntityId(), sealTypeId);
                if (sealDyn == null) {
                    return null;
                }
                //印章id
                return sealDyn.getLong("sealid");
            } catch (Exception exp) {
                if (isAutoSign(contTplDyo)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("未找到%1$s的%2$s，请确认系统中是否已维护/同步电子印章。", "FddInitiateSignTask_1", "hrmp-hrcs-business", new Object[0]), getCorpName(signReqParam), getSealTypeName(sealTypeId)));
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Returns null when the id is null or no seal type record exists; the name only feeds the
     * error message above.
     */
    private String getSealTypeName(Long sealTypeId) {
        if (sealTypeId != null) {
            DynamicObject dynamicObject = ESignDBServiceUtil.hrSealType.queryOne(sealTypeId);
            if (dynamicObject != null) {
                return dynamicObject.getString("name");
            }
        }
        return null;
    }


    private CancelSignConfigInfo getAddSignConfigInfo(int orderNo, boolean blockHere, boolean requestVerifyFree,
                                                      String signerSignMethod, Boolean identifiedView, List<String> verifyMethods, Boolean joinByLink, Boolean readingToEnd,
                                                      String readingTime, Boolean requestMemberSign) {
        CancelSignTaskCreateReq.CancelSignConfigInfo addSignConfigInfo = new CancelSignTaskCreateReq.CancelSignConfigInfo();
        addSignConfigInfo.setRequestVerifyFree(requestVerifyFree);
        return addSignConfigInfo;
    }

    /**
     * 获取签署域
     *
     * @param fieldDocId
     * @param fieldId
     * @param fieldName
     * @param sealId     法大大印章编号
     * @return
     */

    private CancelSignActorField getAddSignFieldInfo(String fieldDocId, String fieldId, String fieldName, Long sealId,
                                                     Boolean moveable) {
        CancelSignTaskCreateReq.CancelSignActorField addSignFieldInfo = new CancelSignTaskCreateReq.CancelSignActorField();
        addSignFieldInfo.setFieldDocId(fieldDocId);
        addSignFieldInfo.setFieldId(fieldId);
        addSignFieldInfo.setSealId(sealId);
        addSignFieldInfo.setFieldName(fieldName);
        return addSignFieldInfo;
    }

    /**
     * Permissions and corp members are wrapped with Arrays.asList only when non-null; a null array
     * leaves that property unset.
     */
    private CancelActor getActor(String actorId, String actorType, String actorName, String[] permissions, String actorOpenId,
                                 String actorFDDId, ActorCorpMember[] actorCorpMembers, String identNameForMatch, String certNoForMatch,
                                 Notification notification) {
        CancelActor actor = new CancelActor();
        actor.setActorId(actorId);
        actor.setActorType(actorType);
        actor.setActorName(actorName);
        if (permissions != null) {
            actor.setPermissions(Arrays.asList(permissions));
        }
        actor.setActorOpenId(actorOpenId);
        actor.setActorFDDId(actorFDDId);
        if (actorCorpMembers != null) {
            actor.setActorCorpMembers(Arrays.asList(actorCorpMembers));
        }
        actor.setIdentNameForMatch(identNameForMatch);
        actor.setCertNoForMatch(certNoForMatch);
        actor.setNotification(notification);
        return actor;
    }

    /**
     * The document's fields depend only on the sign type, the template and docId.
     */
    protected CancelDoc getDoc(String signType, DynamicObject contTplDyo, SignReqParam signReqParam,
                             HashMap<String, String> fileParams, String docId, String fileName, String docFileId) {
        CancelSignTaskCreateReq.CancelDoc docInfo = new CancelSignTaskCreateReq.CancelDoc();
        docInfo.setDocId(docId);
        docInfo.setDocName(fileName);
        docInfo.setDocFileId(docFileId);
        docInfo.setDocFields(fields(signType, contTplDyo, signReqParam, docId));
        return docInfo;
    }

    /**
     * For docId "2" and sign type "3", this yields a "person2" person_sign field and a "corp2"
     * corp_seal field. Both are placed by keyword search, with the person field using the
     * template's "…double" keyword and offsets.
     */
    private List<Field> fields(String signType, DynamicObject contTplDyo, SignReqParam signReqParam, String docId) {
        List<Field> docFields = new ArrayList<>();
        if ("2".equals(signType) || "3".equals(signType)) {
            //个人签署
            Field field = new Field();
            field.setFieldId("person" + docId);
            field.setFieldName("person" + docId);
            field.setFieldType("person_sign");
            field.setPosition(this.getFieldPosition("keyword", null,
                    "100", "100", contTplDyo.getString("keyworddouble")));
            field.getPosition().setKeywordOffsetX(contTplDyo.getString("offsetxdouble"));
            field.getPosition().setKeywordOffsetY(contTplDyo.getString("offsetydouble"));
            docFields.add(field);
        }
        if ("1".equals(signType) || "3".equals(signType)) {
            //单位签署
            Field field = new Field();
            field.setFieldId("corp" + docId);
            field.setFieldName("corp" + docId);
            String positionMode = "keyword";
            field.setFieldType("corp_seal");
            field.setPosition(this.getFieldPosition(positionMode, null,
                    "0", "100", contTplDyo.getString("keyword")));
            field.getPosition().setKeywordOffsetX(contTplDyo.getString("offsetx"));
            field.getPosition().setKeywordOffsetY(contTplDyo.getString("offsety"));
            docFields.add(field);
        }
        return docFields;
    }

    /**
     * Callers here always use keyword mode with a null page number, so the X/Y strings travel
     * alongside the keyword.
     */
    public FieldPosition getFieldPosition
    (String positionMode, Integer positionPageNo, String positionX, String postionY, String positionKeyword) {
        FieldPosition fieldPosition = new FieldPosition();
        fieldPosition.setPositionMode(positionMode);
        fieldPosition.setPositionPageNo(positionPageNo);
        fieldPosition.setPositionX(positionX);
        fieldPosition.setPositionY(postionY);
        fieldPosition.setPositionKeyword(positionKeyword);
        return fieldPosition;
    }

    /**
     * Only sign types "2" and "3" have a person actor, so other types return null without a
     * platform call.
     */
    protected String getPersonSignUrl
            (String signType, String signTaskId, SignReqParam signReqParam) {
        if (!("2".equals(signType) || "3".equals(signType))) {
            return null;
        }
        // The client is resolved from the contract number through the base service, not from this
        // instance's config.
        OpenApiClient openApiClient = this.getOpenApiClientByContractNo(signReqParam.getContractNo());
        return getActorSignUrl(openApiClient, signTaskId, signReqParam);
    }

    /** The URL where the actor "person" signs the task; after signing it is redirected to handSignFrontUrl. */
    protected String getActorSignUrl(OpenApiClient openApiClient, String signTaskId, SignReqParam signReqParam) {
        // 创建签署任务客户端
        SignTaskClient signTaskClient = new SignTaskClient(openApiClient);
        // A fresh access token is fetched for this call instead of reusing the one from task
        // creation.
        String accessToken = FddServiceHelper.getAccessToken(openApiClient);
        SignTaskActorGetUrlReq signTaskActorGetUrlReq = new SignTaskActorGetUrlReq();
        // "person" must equal the actor id given to the person actor in getActors.
        signTaskActorGetUrlReq.setActorId("person");
        signTaskActorGetUrlReq.setRedirectUrl(signReqParam.getHandSignFrontUrl());
        signTaskActorGetUrlReq.setSignTaskId(signTaskId);
        signTaskActorGetUrlReq.setAccessToken(accessToken);

        BaseRes<SignTaskActorGetUrlRes> res = signTaskClient.signTaskActorGetUrl(signTaskActorGetUrlReq);
        //打印返回结果
        ResultUtil.printLog(res, openApiClient.getJsonStrategy());
        if (res.isSuccess()) {
            return (res.getData()).getActorSignTaskUrl();
        } else {
            // A failed lookup aborts abolish after the abolish task has already been created on
            // the platform.
            throw new KDBizException("get getHandSignUrl error, " + res.getMsg());
        }
    }

    /**
     * For each file i, it gets an upload URL, PUTs the file bytes to it, then asks the platform to
     * process the upload into a file id. Keys are 1-based, so two files give fddFileUrl1, fileId1,
     * fddFileUrl2 and fileId2. filePathList must be index-aligned with fileNameList.
     */
    public HashMap<String, String> uploadDoc(SignReqParam signReqParam) {
        HashMap<String, String> result = new HashMap<>(16);
        OpenApiClient openApiClient = (OpenApiClient) this.getConfig().initConfig();
        // 文档客户端
        DocClient docClient = new DocClient(openApiClient);
        //获取accessToken
        String accessToken = FddServiceHelper.getAccessToken(openApiClient);
        for (int i = 0; i < signReqParam.getFileNameList().size(); i++) {
            // 获取上传地址
            GetUploadUrlReq req = new GetUploadUrlReq();
            // One access token is shared by every file in the loop.
            req.setAccessToken(accessToken);
            req.setFileType("doc");
            BaseRes<GetUploadUrlRes> uploadUrlRes = docClient.getUploadFileUrl(req);
            logger.info("uploadUrlRes={}", JSON.toJSONString(uploadUrlRes));
            // The platform file URL is recorded before the success check below.
            result.put("fddFileUrl" + (i + 1), uploadUrlRes.getData().getFddFileUrl());
            ResultUtil.printLog(uploadUrlRes, openApiClient.getJsonStrategy());
            if (uploadUrlRes.isSuccess()) {
                this.updateFile2Url(signReqParam.getFilePathList().get(i), uploadUrlRes.getData().getUploadUrl());
                // 文件处理
                BaseRes<FileProcessRes> fileProcessRes = this.fileProcess(docClient,
                        signReqParam.getFileNameList().get(i), uploadUrlRes.getData().getFddFileUrl(), accessToken);
                //打印返回结果
                ResultUtil.printLog(fileProcessRes, openApiClient.getJsonStrategy());
                // Only the first returned file id is kept; a failed or empty result throws.
                if (fileProcessRes.isSuccess() && fileProcessRes.getData().getFileIdList().size() > 0) {
                    result.put("fileId" + (i + 1), fileProcessRes.getData().getFileIdList().get(0).getFileId());
                } else {
                    logger.error("uploadDoc error:{}", fileProcessRes.getMsg());
                    throw new KDBizException("upload doc file error : " + fileProcessRes.getMsg());
                }
            } else {
                logger.error("uploadDoc error:{}", uploadUrlRes.getMsg());
                // Any failure stops the loop, so files after the failing one are never uploaded.
                throw new KDBizException("upload doc file exception");
            }
        }
        return result;
    }

    /**
     * 上传文件到法大大的URL中
     *
     * @param filePath
     * @param fadadaUploadUrl
     */
    private void updateFile2Url(String filePath, String fadadaUploadUrl) {
        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;
        try {
            FileService service = FileServiceFactory.getAttachmentFileService();
            InputStream ins = service.getInputStream(filePath);
            URL uploadUrl = new URL(fadadaUploadUrl);
            HttpURLConnection connection = (HttpURLConnection) uploadUrl.openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            bos = new BufferedOutputStream(connection.getOutputStream());
            bis = new BufferedInputStream(ins);
            int readByte;
            while ((readByte = bis.read()) != -1) {
                bos.write(readByte);
                bos.flush();
            }
            // Closing the output stream completes the request body before getResponseCode waits
            // for the server's reply.
            bos.close();
            int responseCode = connection.getResponseCode();
            logger.info("responseCode:{},getResponseMessage: {} ", responseCode + ":", connection.getResponseMessage());
            if (responseCode != 200) {
                throw new KDBizException("uploadFile2Url error,responseCode:" + responseCode);
            }
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(e.getMessage());
        } finally {
            // Closing the buffered input stream also closes the attachment stream it wraps.
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }
    }

    /**
     * Sends a one-element process request for a single uploaded file.
     */
    private BaseRes<FileProcessRes> fileProcess(DocClient docClient, String fileName,
                                                String fadadaFileUrl, String accessToken) {
        FileProcessReq req = new FileProcessReq();
        req.setAccessToken(accessToken);
        // 设置文档文件请求body
        List<FddFileUrl> list = new ArrayList<>();
        FddFileUrl fddFileUrl = new FddFileUrl();
        fddFileUrl.setFileType("doc");
        fddFileUrl.setFddFileUrl(fadadaFileUrl);
        // The platform file name is the bare file name plus ".pdf", e.g. "contract" becomes
        // "contract.pdf".
        fddFileUrl.setFileName(fileName + ".pdf");
        list.add(fddFileUrl);
        req.setFddFileUrlList(list);
        return docClient.process(req);
    }
}
