/*
 * Runs the seal authorization edit form. When a new record is made, it fills in a random number
 * and name, the signing platform and the authorizing company from the opener's parameters. For one
 * platform kind it also fixes a one-year validity. On save, the form's own save is always
 * cancelled. Instead it groups the selected seals by signing app and company, allows only one
 * group, and builds one authorization row per seal not already authorized for the same period. It
 * then asks the platform service for a free-sign authorization URL, stores the rows and opens that
 * URL; the opener must pass spId and sealIds.
 */
package kd.hr.hrcs.formplugin.web.esign;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.esign.api.AcrossCorporateAuth;
import kd.hr.hrcs.bussiness.service.esign.bo.SealAuthInfo;
import kd.hr.hrcs.bussiness.service.esign.constant.ESignSealAuthEditPage;
import kd.hr.hrcs.bussiness.service.esign.factory.BaseESignSrvFactory;
import kd.hr.hrcs.bussiness.service.esign.factory.ServiceRouter;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.util.ResponseUtil;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;
import kd.hr.hrcs.bussiness.service.esign.util.ESignAppCfgUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignCOAuthUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignCOSealMgrUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignDBServiceUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignSPMgrUtil;
import kd.hr.hrcs.formplugin.common.HrcsFormpluginRes;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Holds no state besides the logger; everything comes from the form model and the show parameters.
 */
public class ESignSeaAuthEdit extends HRDataBaseEdit implements ESignSealAuthEditPage {

    private static final Log LOGGER = LogFactory.getLog(ESignSeaAuthEdit.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // A hyphen-free random UUID of 32 hex characters serves as both number and name, so the
        // user never has to enter them.
        String uuid = UUID.randomUUID().toString().replace("-","");
        this.getModel().setValue("number", uuid);
        this.getModel().setValue("name", uuid);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long spId = (Long) formShowParameter.getCustomParam("spId");
        // spId is optional here; when it is absent the platform field stays empty, and isFdd below
        // is still called with null.
        if (ObjectUtils.isNotEmpty(spId)) {
            this.getModel().setValue("esignsp",spId);
        }
        //印章所属企业编码
        String corporateNumber = (String) formShowParameter.getCustomParam("corporateNumber");

        //签署应用编码
        String appNumber = (String) formShowParameter.getCustomParam("appNumber");
        // Prefers the company of an existing cross-company auth record for this corporate and app;
        // if none is found, it falls back to the company looked up by the seal owner's corporate
        // number.
        DynamicObject coAuthDyn = ESignCOAuthUtil.getCOAuthDyn(corporateNumber, appNumber);
        if (ObjectUtils.isEmpty(coAuthDyn)){
            Long corporateId = ESignCOSealMgrUtil.getCorporateId(corporateNumber);
            this.getModel().setValue("authcompany",corporateId);
        } else {
            this.getModel().setValue("authcompany",coAuthDyn.get("authapp.corporate.id"));
        }

        // For this platform the validity field is locked and the period runs from today to 365
        // days ahead, e.g. opening on day D gives D to D+365.
        if (ESignSPMgrUtil.isFdd(spId)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"validity"});
            this.getModel().setValue("starttime", HRDateTimeUtils.curDate());
            this.getModel().setValue("endtime", HRDateTimeUtils.curAfter365DayDate());
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Marks the model unchanged after the values set in afterCreateNewData, so those prefilled
        // values do not count as pending user changes.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the save key is handled; other operations pass through untouched.
        FormOperate fo = (FormOperate) args.getSource();
        //判断做哪个操作
        switch (fo.getOperateKey()){
            case "save":

                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                Long spId = (Long)formShowParameter.getCustomParam("spId");
                DynamicObject authCompanyDyn = (DynamicObject) this.getModel().getValue("authcompany");
                // authcompany must already hold a value (see afterCreateNewData); a null here
                // would fail on getPkValue.
                Long mainCorpId = (Long)authCompanyDyn.getPkValue();

                // The factory is chosen by platform and authorizing company, and supplies the
                // cross-company auth API used for the business id and the URL below.
                BaseESignSrvFactory baseESignSrvFactory = ServiceRouter.getSrvFactory(spId, mainCorpId);
                AcrossCorporateAuth acrossCorporateAuth = baseESignSrvFactory.getAcrossCorporateAuth();

                JSONArray customParam = (JSONArray) formShowParameter.getCustomParam("sealIds");
                // sealIds carries primary keys of the selected company seal records; the set drops
                // duplicates before loading.
                Set<Object> sealPkIds = new HashSet<>(customParam);
                Table<String,String ,Set<Object>> dataTable = HashBasedTable.create(); // 应用Id  企业Id  印章Id
                //将所有选择的印章按签署应用和企业分组存储
                DynamicObject[] eSignCoSealDyns = ESignDBServiceUtil.eSignCOSealService.loadDynamicObjectArray(sealPkIds.toArray());
                for (DynamicObject coSealDyn : eSignCoSealDyns) {
                    String corporateId = coSealDyn.getString("corporate_id");
                    String appId = coSealDyn.getString("esignapp_id");
                    // Groups platform seal ids by (app id, company id); a new set is made only
                    // when the cell is absent, then put back so the table holds it. Example: seals
                    // A and B of app 1 and company 10 give one cell (1,10)->{A,B}.
                    Set<Object> sealIds = dataTable.get(appId, corporateId);
                    if (CollectionUtils.isEmpty(sealIds)){
                        sealIds = new HashSet<>(8);
                    }
                    Object sealId = coSealDyn.get("sealid");
                    sealIds.add(sealId);
                    dataTable.put(appId,corporateId,sealIds);
                }

                Set<Table.Cell<String,String ,Set<Object>>> cells = dataTable.cellSet();
                // Adding a seal of company 11 would make a second cell and cancel with a tip. With
                // no seals loaded the table is empty, the loop below does nothing and the save is
                // simply cancelled.
                if (cells.size()>1){
                    this.getView().showTipNotification(ResManager.loadKDString("只支持选择一个企业授权，请重新选择。", HrcsFormpluginRes.ESignSeaAuthEdit_1.resId(), "hrmp-hrcs-formplugin"));
                    args.setCancel(true);
                    return;
                }

                ORM orm = ORM.create();
                // One id per loaded seal, in the same order as eSignCoSealDyns, so pkIds[i]
                // belongs to seal i; ids of skipped seals stay unused.
                long[] pkIds = orm.genLongIds("hrcs_esignsealauth", eSignCoSealDyns.length);
                Map<String, Long> sealIdMappingPkId = new HashMap<>(6);
                for (Table.Cell<String, String, Set<Object>> cell : cells) {
                    Set<Object> sealIds = cell.getValue();
                    // The column key is the company id as a string, parsed back to Long here.
                    Long corporateId = Long.valueOf(cell.getColumnKey());
                    String openCorpId = ESignAppCfgUtil.getOwnerOpenCorpId(spId ,corporateId);// 使用公司ID + 签署平台，作为内部索引
                    String businessId = acrossCorporateAuth.getCurBusinessId();
                    // 查询已授权的印章，跳过同一印章同一时间段的重复授权
                    Map<String, DynamicObject> dbFreeSignInfos = ESignCOSealMgrUtil.getAuthAllSeals(spId, corporateId, mainCorpId, openCorpId, businessId);
                    boolean isExistAuthedSeals = false;
                    Set<String> dbFreeSignInfoKeys = new HashSet<>(0);
                    if (MapUtils.isNotEmpty(dbFreeSignInfos)) {
                        isExistAuthedSeals = true;
                        dbFreeSignInfoKeys = dbFreeSignInfos.keySet();
                    }

                    Object startTime = this.getModel().getValue("starttime");
                    Object endTime = this.getModel().getValue("endtime");
                    long currUserId = RequestContext.get().getCurrUserId();

                    DynamicObjectCollection dyns = new DynamicObjectCollection();
                    for (int i = 0; i < eSignCoSealDyns.length; i++) {
                        DynamicObject dynamicObject = eSignCoSealDyns[i]; // 印章

                        String sealId = dynamicObject.getString("sealid");
                        if (isExistAuthedSeals) {
                            // The key combines owner open id, seal id, business id and both dates,
                            // so the same seal over a different period is still authorized.
                            String freeSignInfoKey = ESignCOSealMgrUtil.buildFreeSignInfoKey(openCorpId, sealId, businessId, (Date) startTime, (Date) endTime);
                            if (dbFreeSignInfoKeys.contains(freeSignInfoKey)) {
                                // 不能授权一个印章的同一个时间段两次
                                continue;
                            }
                        }

                        // Each new row starts with status 0, type 1, range 1 and enabled, and is
                        // created by the current user.
                        DynamicObject dyn = ESignDBServiceUtil.eSignSealAuthService.generateEmptyDynamicObject();

                        long pkId = pkIds[i];
                        dyn.set("id", pkId);
                        //授权签署平台
                        dyn.set("esignsp", spId);
                        //授权人员企业
                        dyn.set("authcompany", mainCorpId);
                        //授权的印章
                        dyn.set("seal", dynamicObject.get("id"));
                        //授权类型
                        dyn.set("auttype", "1");
                        //授权范围
                        dyn.set("authrange", "1");
                        //授权状态
                        dyn.set("authstatus", "0");
                        dyn.set("starttime", startTime);
                        dyn.set("endtime", endTime);

                        dyn.set("enable", "1");
                        dyn.set("creator", currUserId);
                        dyn.set("createtime", TimeServiceHelper.now());
                        // This map goes to the service in SealAuthInfo below, so each new row id
                        // travels with its platform seal id.
                        sealIdMappingPkId.put(sealId, pkId);
                        dyns.add(dyn);
                    }
                    SealAuthInfo sealAuthInfo = new SealAuthInfo(openCorpId, sealIds);
                    sealAuthInfo.setStartTime((Date) startTime);
                    sealAuthInfo.setEndTime((Date) endTime);
                    sealAuthInfo.setSealIdMappingPkId(sealIdMappingPkId);
                    // The service call comes before the database save, so on failure it logs,
                    // throws with the platform's message and writes no rows.
                    ResponseData sealFreeSignUrlResponseData = acrossCorporateAuth.getSealFreeSignUrl(sealAuthInfo);
                    if (ResponseUtil.invokeFail(sealFreeSignUrlResponseData)) {
                        LOGGER.warn("AcrossCorporateAuth().getSealFreeSignUrl({}, \"\") fail", sealIds);
                        throw new KDBizException(sealFreeSignUrlResponseData.getMsg());
                    }

                    // Rows are saved directly through the seal auth service; dataChanged is
                    // cleared so the form is not left marked as modified before it closes.
                    ESignDBServiceUtil.eSignSealAuthService.save(dyns);
                    this.getModel().setDataChanged(Boolean.FALSE);
                    //打开印章免签授权链接
                    this.getView().openUrl((String) sealFreeSignUrlResponseData.getData());
                    this.getView().close();
                }
                // Cancelled on this path because the rows were written above; the framework save
                // of the form's own record does not run.
                args.setCancel(true);
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        // Acts only on a successful operation that is a Save with key save; it clears the op rule
        // set cache, hands an empty map to the parent page and closes.
        if (formOperate instanceof Save &&
                StringUtils.equals("save", formOperate.getOperateKey())) {
            // 保存操作
            if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                OpBizRuleSetServiceHelper.clearCache();
                Map<String, Object> returnData = new HashMap<>(0);
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        }
    }
}
