/*
 * Runs the form that registers this tenant with a remote charge service, binds it to that service,
 * and unbinds it again. The form always works on one stored registration record. Its userstatus
 * decides which controls show: empty means register, "0" means get a code and then bind, and any
 * other value means bound, so unbind is offered. beforeDoOperation checks the input, and
 * afterDoOperation sends each successful operation to a helper that posts a form to the service
 * and reads the JSON reply through getJsonResultObj and then analysisResult or
 * analysisRegisterResult. APP_CACHE holds a 60-second throttle flag for code requests and a daily
 * count of failed registrations per tenant.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.time.Duration;
import java.time.LocalTime;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Donothing;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.PasswordEncryptUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.HRAppCacheImpl;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.econtract.ChargeLicGrpServiceHelper;
import kd.hr.hrcs.bussiness.service.econtract.ChargeMessageServiceHelper;
import kd.hr.hrcs.bussiness.service.econtract.EcontractChargeServiceHelper;

import org.apache.http.conn.ConnectTimeoutException;

public class ChargeRegisterPlugin extends HRDataBaseEdit implements CountDownListener {
    private static final Log LOGGER = LogFactory.getLog(ChargeRegisterPlugin.class);
    /**
     * Filled in the static block below. The values are the field names sent to, and read back
     * from, the charge service, so changing one changes the wire format of each request that uses
     * it.
     */
    private static final Map<String, String> PARAM_MAP = new HashMap(16);
    /**
     * Holds the state shared between requests: the "hrcs_charge_getcode" throttle flag and the
     * failed-registration counters keyed by REGISTER_PREFIX plus the tenant id.
     */
    private static final HRAppCacheImpl APP_CACHE = (HRAppCacheImpl)HRAppCache.get("hrcs");
    private static final String HRCS_CHARGE_GETVERIFICATIONNUMBER = "hrcs_charge_getcode";
    /**
     * Connect timeout in milliseconds for every charge-service post. It is read once from the
     * "httpclient.connectionTimeout" system property, with a default of 3000.
     */
    private static int DEFAULT_CONNECTIONTIMEOUT = Integer.getInteger("httpclient.connectionTimeout", 3000).intValue();
    /**
     * Read timeout in milliseconds for every charge-service post. The timeout-simulation switch
     * also sleeps for this long instead of posting.
     */
    private static int DEFAULT_READTIMEOUT = 65000;
    private static final String MESSAGE_TEMPLATE_CODE_COMPANYSTATUS_CHANGED = "hrcs_charge_enterprise_reregistration_remind";
    private static final String MESSAGE_TEMPLATE_CODE_LINKNAME_CHANGED = "hrcs_charge_linkname_change_remind";
    /**
     * The four negative lookaheads reject tokens made only of letters and digits, only of
     * lowercase letters, digits and symbols, only of letters and symbols, or only of uppercase
     * letters, digits and symbols. So a token needs at least one uppercase letter, one lowercase
     * letter, one digit and one non-word character, and must be 16 to 50 characters long. For
     * example "Abcdefgh1234567!" (16 characters) passes. Underscore counts as a word character and
     * is not in the class, so it is rejected.
     */
    private static final String ACCESS_TOKEN_REGEX = "^(?![A-Za-z0-9]+$)(?![a-z0-9\\W]+$)(?![A-Za-z\\W]+$)(?![A-Z0-9\\W]+$)[a-zA-Z0-9\\W]{16,50}$";
    /**
     * The tenant id is appended, so each tenant keeps its own failure count.
     */
    private static final String REGISTER_PREFIX = "charge_register_";
    private static final Pattern ACCESS_TOKEN_PTN = Pattern.compile(ACCESS_TOKEN_REGEX);
    /**
     * Upper limit on failed registration replies per tenant per day. registerToCharge refuses once
     * the counter reaches this value.
     */
    private static final int RETRY_TIMES = 10;

    // form field key -> request parameter name of the charge service
    static {
        PARAM_MAP.put("username", "username");
        PARAM_MAP.put("orgname", "name");
        PARAM_MAP.put("orgsimplename", "simple_name");
        PARAM_MAP.put("url", "domain");
        PARAM_MAP.put("orgurl", "homepage");
        PARAM_MAP.put("email", "email");
        PARAM_MAP.put("code", "code");
        PARAM_MAP.put("servicekey", "service_key");
        PARAM_MAP.put("serviceid", "service_id");
        PARAM_MAP.put("secretKey", "secret_key");
    }

    public ChargeRegisterPlugin() {
    }

    /**
     * Queries the registration entity with no filter and opens the form on the record it finds.
     * This keeps a single registration record in use; when none exists yet, the form opens a new,
     * empty one.
     */
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        BillShowParameter billShowParameter = (BillShowParameter)args.getSource();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_chargeregister");
        DynamicObject dynamicObject = helper.queryOne(new QFilter[0]);
        if (dynamicObject != null) {
            billShowParameter.setPkId(dynamicObject.getPkValue());
        }

    }

    /**
     * Subscribes this plugin to the countdown control, so onCountDownEnd runs when the 60-second
     * wait started in getSmsCode runs out.
     */
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        CountDown countdown = (CountDown)this.getView().getControl("countdownap");
        countdown.addCountDownListener(this);
    }

    /**
     * Re-enables the get-code button once the countdown finishes. The cache flag that blocks a new
     * request expires on its own after 60 seconds.
     */
    public void onCountDownEnd(CountDownEvent evt) {
        CountDownListener.super.onCountDownEnd(evt);
        this.getView().setEnable(Boolean.TRUE, new String[]{"getcode"});
        this.getView().updateView("getcode");
    }

    /**
     * Hides the countdown and marks the model unchanged, then decides whether the tid binding
     * controls show. They show only for a saved record whose stored userstatus is non-empty and
     * not "0"; the tid field itself also needs a stored tid. A new record has a null or 0 primary
     * key and hides both.
     */
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.getView().setVisible(Boolean.FALSE, new String[]{"countdownap"});
        this.getView().updateView("countdownap");
        this.getModel().setDataChanged(false);
        // Comparing the Long with 0L unboxes it, so the null check must come first.
        Long pkValue = (Long)this.getModel().getDataEntity().getPkValue();
        if (pkValue != null && pkValue != 0L) {
            // Reads the stored record rather than the model, so the visibility follows what is in
            // the database.
            DynamicObject chargeInfo = EcontractChargeServiceHelper.getChargeInfo(pkValue);
            if (!"0".equals(chargeInfo.getString("userstatus")) && !HRStringUtils.isEmpty(chargeInfo.getString("userstatus"))) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"bindtid"});
                String tid = chargeInfo.getString("tid");
                if (HRStringUtils.isEmpty(tid)) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"tid"});
                } else {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"tid"});
                }
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bindtid", "tid"});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bindtid", "tid"});
        }

    }

    public void click(EventObject evt) {
        super.click(evt);
    }

    /**
     * Sets the controls for the three userstatus states. Empty shows only register. "0" locks the
     * company fields and shows get code, bind and the required code field. Any other value locks
     * every input and offers only unbind and change contact.
     */
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        DynamicObject entity = this.getModel().getDataEntity();
        if (HRStringUtils.isEmpty(entity.getString("userstatus"))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"unbind", "getcode", "bind", "code", "changelinkuser"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"register"});
            TextEdit code = (TextEdit)this.getView().getControl("code");
            code.setMustInput(false);
        } else if ("0".equals(entity.getString("userstatus"))) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"username", "orgname", "orgsimplename", "email", "linkuser"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"register", "unbind", "save"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"getcode", "bind", "accesstoken", "code", "changelinkuser"});
            TextEdit code = (TextEdit)this.getView().getControl("code");
            code.setMustInput(true);
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{"username", "password", "orgname", "orgsimplename", "email", "url", "orgurl", "linkuser"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"register", "getcode", "bind", "code", "accesstoken", "save"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"unbind", "changelinkuser"});
            TextEdit code = (TextEdit)this.getView().getControl("code");
            code.setMustInput(false);
        }

    }

    /**
     * Validates the operations that call the remote service before they run. Each failed check has
     * already shown its own notification, so setting cancel is enough. Only register, getcode,
     * bind and bindtid are checked here; other operations go straight through.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Donothing) {
            Donothing source = (Donothing)args.getSource();
            String operateKey = source.getOperateKey();
            boolean isInvalidAccesstoken;
            // Register requires username, password, org name, short name, a valid access token and
            // an email of at most 320 characters after trimming. The checks run in that order, so
            // the user sees only the first failure.
            if (operateKey.equals("register")) {
                isInvalidAccesstoken = this.isBlankOrContainsBlankChar("username");
                if(isInvalidAccesstoken){
                    args.setCancel(true);
                    return;
                }

                isInvalidAccesstoken = this.isBlankOrContainsBlankChar("password");
                if(isInvalidAccesstoken){
                    args.setCancel(true);
                    return;
                }

                isInvalidAccesstoken = this.isBlankOrContainsBlankChar("orgname");
                if(isInvalidAccesstoken){
                    args.setCancel(true);
                    return;
                }

                isInvalidAccesstoken = this.isBlankOrContainsBlankChar("orgsimplename");
                if(isInvalidAccesstoken){
                    args.setCancel(true);
                    return;
                }

                if(this.isInvalidAccesstoken()) {
                    args.setCancel(true);
                    return;
                }

                isInvalidAccesstoken = this.isBlankOrContainsBlankChar("email");
                if(isInvalidAccesstoken){
                    args.setCancel(true);
                    return;
                } else {
                    String email = this.getModel().getValue("email").toString().trim();
                    if (email.length() > 320) {
                        this.getView().showErrorNotification(ResManager.loadKDString("邮箱不能超过320个字符", "ChargeRegisterPlugin_8", "hrmp-hrcs-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;

                    }
                }
            } else if (operateKey.equals("getcode")) {
                // Code requests are blocked while the cache flag is "1". getSmsCode sets that flag
                // for 60 seconds, and a successful bind resets it to "0".
                isInvalidAccesstoken = this.isBlankOrContainsBlankChar("password");
                if(isInvalidAccesstoken){
                    args.setCancel(true);
                    return;
                }

                String hrcsChargeVerificationNumber = APP_CACHE.get("hrcs_charge_getcode", String.class);
                if (HRStringUtils.isNotEmpty(hrcsChargeVerificationNumber) && hrcsChargeVerificationNumber.equals("1")) {
                    this.getView().showTipNotification(ResManager.loadKDString("操作频繁，请稍后再试", "ChargeRegisterPlugin_5", "hrmp-hrcs-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            } else if (operateKey.equals("bind")) {
                isInvalidAccesstoken = this.isBlankOrContainsBlankChar("password");
                if(isInvalidAccesstoken){
                    args.setCancel(true);
                    return;
                }

                String verifyCode = (String)this.getModel().getValue("code");
                if (HRStringUtils.isEmpty(verifyCode)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("验证码不能为空，请重新输入", "ChargeRegisterPlugin_9", "hrmp-hrcs-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                if(this.isInvalidAccesstoken()){
                    args.setCancel(true);
                    return;
                }
            }else if(operateKey.equals("bindtid")){
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("hrcs_chargebindtid");

                Object value = this.getModel().getValue("tid");
                showParameter.setCustomParam("tid", value);
                showParameter.setCustomParam("id",this.getModel().getDataEntity().getPkValue());
                showParameter.setCloseCallBack(new CloseCallBack(this,"bindtid"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
            }
        }

    }

    /**
     * Returns true when the access token is blank, contains a space, or fails ACCESS_TOKEN_PTN
     * after trimming. Each of these cases has already shown a notification.
     */
    private boolean isInvalidAccesstoken() {
        boolean isInvalidAccesstoken = this.isBlankOrContainsBlankChar("accesstoken");
        if(isInvalidAccesstoken){
            return true;
        }
        String accessToken = this.getModel().getValue("accesstoken").toString().trim();
        Matcher matcher = ACCESS_TOKEN_PTN.matcher(accessToken);
        if (!matcher.matches()) {
            this.getView().showErrorNotification(ResManager.loadKDString("AccessToken不符合密码复杂性及长度要求（16~50位字符，大小写及数字、特殊符号混合）", "ChargeRegisterPlugin_7", "hrmp-hrcs-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * Runs the remote part of an operation only when the operation has a result and that result
     * succeeded. The charge domain is read on every call, including for unbind and save, which do
     * not use it.
     */
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (afterDoOperationEventArgs.getOperationResult() == null) {
            return;
        }

        if (!afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        DynamicObject entity = this.getModel().getDataEntity();
        String chargeDomain = EcontractChargeServiceHelper.getChargeDoman();
        switch (operateKey) {
            case "register":
                this.registerToCharge(entity, chargeDomain);
                break;
            case "unbind":
                this.unbindCompany(entity);
                break;
            case "getcode":
                this.getSmsCode(entity, chargeDomain);
                break;
            case "bind":
                this.registerToBind(entity, chargeDomain);
                break;
            case "changelinkuser":
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("hrcs_chargelinkuser");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(this, "chargelinkuser_callback");
                parameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(parameter);
                break;
            case "save":
                this.updateCompany(entity);
                break;
        }

    }

    /**
     * Clears password and access token on the entity before the update, so a plain save never
     * writes those two values to the record.
     */
    private void updateCompany(DynamicObject entity) {
        entity.set("password",null);
        entity.set("accesstoken",null);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_chargeregister");
        helper.updateOne(entity);
        this.getView().updateView();
    }

    /**
     * Asks the service to send a verification code for the username and password. The service
     * answers with a message in "info". On a reply with code 0 and a data object, the button is
     * disabled, the throttle flag is cached for 60 seconds and a 60-second countdown starts. On
     * any failure the button stays enabled.
     */
    private void getSmsCode(DynamicObject entity,String chargeDomain){
        String url = chargeDomain + "/tenant/cloud_auth/bind_woshou_account.do";
        Map<String, Object> param = new HashMap<>();
        param.put(PARAM_MAP.get("username"), entity.getString("username"));
        param.put("password",entity.getString("password"));

        String result = null;
        try {
            if(this.isChargeTimeoutMock("getCode")){
                LOGGER.info("getCode chargeTimeoutMockStart,is ready to sleep {}ms",DEFAULT_READTIMEOUT);
                // Simulated timeout: the thread sleeps for the full read timeout and nothing is
                // posted. result stays null, so analysisResult reports a failed request.
                Thread.sleep(DEFAULT_READTIMEOUT);
                LOGGER.info("getCode chargeTimeoutMockEnd",DEFAULT_READTIMEOUT);
            }else{
                result = HttpClientUtils.post(url, null, param, DEFAULT_CONNECTIONTIMEOUT, DEFAULT_READTIMEOUT);
            }
        } catch (ConnectTimeoutException connectException) {
            LOGGER.info(MessageFormat.format("kd.hr.hrcs.formplugin.web.econtract.ChargeRegisterPlugin.getSmsCode http get connectException, result: {0}", connectException));
            this.getView().showErrorNotification(ResManager.loadKDString("访问许可服务失败，请查看网络环境是否通畅，或联系运维人员进行网络环境依赖检查，参见社区帮助文档《电子合同整体流程说明》", "EContractSignChartPlugin_0", "hrmp-hrcs-formplugin", new Object[0]));
        } catch (Exception exception) {
            LOGGER.error(MessageFormat.format("ChargeRegisterPlugin http get error : {0}", url), exception);
            this.getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("请求计费系统失败：{0}", "ChargeRegisterPlugin_2", "hrmp-hrcs-formplugin", new Object[0]), exception.getMessage()));
        }

        // result is still null after a caught exception, so a network error also leads to the
        // empty-response notification.
        JSONObject data = this.analysisResult(result);
        if (data != null) {
            this.getView().showSuccessNotification(JSON.parseObject(result).getString("info"));
            this.getView().setEnable(Boolean.FALSE, new String[]{"getcode"});
            this.getView().updateView();
            APP_CACHE.put("hrcs_charge_getcode", "1", 60);
            CountDown countdown = (CountDown)this.getView().getControl("countdownap");
            countdown.setDuration(60);
            countdown.start();
        }
    }

    /**
     * Releases the tid binding first and stops if that fails, so the record never shows as unbound
     * while a tid is still bound. On success it sets userstatus to "0", clears the token and code
     * on the form, reopens get code and password, and sends the re-registration reminder.
     */
    private void unbindCompany(DynamicObject entity){

        // 解绑前先解绑tid
        if (!this.ubindChargeTid()) {
            return;
        }
        entity.set("userstatus", "0");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_chargeregister");
        helper.updateOne(entity);
        this.getView().showSuccessNotification(ResManager.loadKDString("解绑成功", "ChargeRegisterPlugin_1", "hrmp-hrcs-formplugin", new Object[0]));
        this.getModel().setValue("accesstoken", (Object)null);
        this.getModel().setValue("code", (Object)null);
        this.getView().setEnable(Boolean.TRUE, new String[]{"getcode", "password"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"code"});
        this.getView().updateView();
        ChargeMessageServiceHelper.sendSms("hrcs_charge_enterprise_reregistration_remind", entity, null);
    }

    /**
     *  解绑通行证tenantId
     */
    private boolean ubindChargeTid(){
        // Reads the stored record, so a tid typed on the form but never saved is ignored. An empty
        // tid needs no remote call and counts as success.
        DynamicObject chargeInfo = EcontractChargeServiceHelper.getChargeInfo(this.getModel().getDataEntity().getPkValue());
        String tid = chargeInfo.getString("tid");
        if(HRStringUtils.isEmpty(tid)){
            return true;
        }
        LOGGER.info("tid->{}",tid);
        JSONObject unbindInfo = EcontractChargeServiceHelper.unBindTid(tid);
        LOGGER.info("unbindInfo->{}",unbindInfo);

        // The "success" value from the unbind reply is unboxed to a boolean. When it is false, a
        // string "msg" is shown as is; otherwise a generic message is shown.
        boolean success = (boolean) unbindInfo.get("success");
        if(!success){
            Object msg = unbindInfo.get("msg");
            if (Objects.nonNull(msg) && msg instanceof String) {
                String errorInfo = (String) msg;
                this.getView().showErrorNotification(errorInfo);
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("返回数据为空或格式不对",
                        "ChargeBindTidPlugin_0", "hrmp-hrcs-formplugin", new Object[0]));
            }
            return false;
        }
        // 更新界面和数据
        EcontractChargeServiceHelper.updateChargeTid(this.getModel().getDataEntity().getPkValue(),"");
        this.visableFalseTid();
        return true;
    }

    private void visableFalseTid() {
        this.getView().setVisible(Boolean.FALSE, new String[]{"bindtid", "tid"});
    }

    public void closedCallBack(ClosedCallBackEvent cloEvt) {
        super.closedCallBack(cloEvt);
        // Change of contact person: the dialog returns a map with "bosUserId" and "bosUserName",
        // or null when it is closed without a choice. Choosing the current contact is rejected.
        if (HRStringUtils.equals(cloEvt.getActionId(), "chargelinkuser_callback")) {
            Map<String, Object> selectedBosUserMap = (Map)cloEvt.getReturnData();
            if (selectedBosUserMap == null) {
                return;
            }

            Long bosUserId = (Long)selectedBosUserMap.get("bosUserId");
            DynamicObject entity = this.getModel().getDataEntity();
            if (entity.getLong("linkuser.id") == bosUserId) {
                this.getView().showErrorNotification(ResManager.loadKDString("联系人变更前后不能相同", "ChargeRegisterPlugin_11", "hrmp-hrcs-formplugin", new Object[0]));
                return;
            }

            // The reminder is sent while the entity still holds the old contact, before linkuser
            // is changed below.
            ChargeMessageServiceHelper.sendSms("hrcs_charge_linkname_change_remind", entity, selectedBosUserMap);
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_chargeregister");
            Set<String> userStatusSet = new HashSet(1);
            userStatusSet.add("0");
            userStatusSet.add("1");
            // Loads the registered record, with userstatus "0" or "1", to read the old contact
            // name for the success message before the new one is saved.
            DynamicObject dbChargeCompanyDy = helper.loadDynamicObject(new QFilter[]{new QFilter("userstatus", "in", userStatusSet)});
            String currLinkName = dbChargeCompanyDy.getLocaleString("linkuser.name").getLocaleValue();
            String targetLinkName = selectedBosUserMap.get("bosUserName").toString();
            String message = String.format(ResManager.loadKDString("变更成功，企业信息注册联系人已从%1$s变更为%2$s", "ChargeRegisterPlugin_12", "hrmp-hrcs-formplugin", new Object[0]), currLinkName, targetLinkName);
            this.getView().showSuccessNotification(message);
            entity.set("linkuser", bosUserId);
            helper.saveOne(entity);
            this.getView().updateView();
        }else if(HRStringUtils.equals(cloEvt.getActionId(), "bindtid")){
            // After the tid dialog closes, the form is refreshed in every case, so it shows the
            // stored tid. A success message appears only when the dialog returned the string
            // "success".
            this.getView().invokeOperation("refresh");
            Object returnData = cloEvt.getReturnData();
            if(returnData instanceof String){
                String successFlag = (String) returnData;
                if("success".equals(successFlag)){
                    this.getView().showSuccessNotification(ResManager.loadKDString("绑定成功。",
                            "ChargeBindTidPlugin_7", "hrmp-hrcs-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Returns true after showing an error when the text field is empty, or when it still holds a
     * space after trimming. For example "a b" fails, while " ab " passes as "ab". The message
     * names the field by its localized display name. Only the space character is checked, and the
     * field must hold a String.
     */
    private boolean isBlankOrContainsBlankChar(String key) {
        String passwordLocalValue = this.getModel().getDataEntityType().getProperties().get(key).getDisplayName().getLocaleValue();
        String password = (String)this.getModel().getValue(key);
        if (HRStringUtils.isEmpty(password)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s不能为空，请重新输入", "ChargeRegisterPlugin_15", "hrmp-hrcs-formplugin", new Object[0]), passwordLocalValue));
            return true;
        } else {
            password = password.trim();
            if (password.contains(" ")) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s格式错误，请重新输入", "ChargeRegisterPlugin_10", "hrmp-hrcs-formplugin", new Object[0]), passwordLocalValue));
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Bind flow: first stores the hashed access token on the third-party app record. Then, unless
     * the tenant property "kd.hr.hrcs.econtract.updatecharge" is set to something other than
     * "true", it calls bind. When that property turns the remote call off, isBind stays true and
     * the record becomes bound without any request.
     */
    private void registerToBind(DynamicObject entity, String chargeDomain){
        boolean thirdApps = this.isThirdApps(entity);
        if(!thirdApps){
            return;
        }

        boolean isUpdatecharge = true;
        String updatecharge = SystemPropertyUtils.getProptyByTenant("kd.hr.hrcs.econtract.updatecharge", RequestContext.get().getTenantId());
        if (HRStringUtils.isNotEmpty(updatecharge)) {
            isUpdatecharge = Boolean.parseBoolean(updatecharge);
        }

        boolean isBind = true;
        if(isUpdatecharge){
            isBind = this.bind(chargeDomain, entity);
        }

        if(isBind){
            // A successful bind lifts the code throttle at once, with no expiry. The record then
            // becomes bound with userstatus "1".
            APP_CACHE.put("hrcs_charge_getcode", "0");
            entity.set("userstatus","1");
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_chargeregister");
            helper.saveOne(entity);
            this.getView().updateView();
            ChargeMessageServiceHelper.sendSms("hrcs_charge_enterprise_reregistration_remind", entity, null);
        }
    }

    /**
     * Posts the bind request with the service id, this client's context path as the domain, the
     * trimmed password, the verification code and the access token as the app secret. It returns
     * false when analysisResult gives null. On success it copies the returned service key and
     * service id onto the entity; registerToBind saves them.
     */
    private boolean bind(String chargeDomain, DynamicObject entity) {
        boolean isBind = true;

        String url = chargeDomain + "/tenant/cloud_auth/bind_woshou_account.do";
        Map<String, Object> param = new HashMap<>();

        param.put(PARAM_MAP.get("serviceid"), entity.getString("serviceid"));
        param.put(PARAM_MAP.get("url"), RequestContext.get().getClientFullContextPath());

        param.put("password", entity.getString("password").trim());
        param.put("ver_code", entity.getString("code"));

        param.put("tenantid", RequestContext.get().getTenantId());
        param.put("accountId", RequestContext.get().getAccountId());
        param.put("appId", "shr_charge");
        param.put("appSecuret", entity.getString("accesstoken"));
        param.put("user", "administrator");
        param.put("from", "2");
        String result = null;
        try {

            if(this.isChargeTimeoutMock("oldRegister")){
                LOGGER.info("oldRegister chargeTimeoutMockStart,is ready to sleep {}ms",DEFAULT_READTIMEOUT);
                Thread.sleep(DEFAULT_READTIMEOUT);
                LOGGER.info("oldRegister chargeTimeoutMockEnd",DEFAULT_READTIMEOUT);
            }else{
                result = HttpClientUtils.post(url, null, param, DEFAULT_CONNECTIONTIMEOUT, DEFAULT_READTIMEOUT);
            }
        } catch (ConnectTimeoutException connectException) {
            LOGGER.info(MessageFormat.format("kd.hr.hrcs.formplugin.web.econtract.ChargeRegisterPlugin.bind http get connectException, result: {0}", connectException));
            this.getView().showErrorNotification(ResManager.loadKDString("访问许可服务失败，请查看网络环境是否通畅，或联系运维人员进行网络环境依赖检查，参见社区帮助文档《电子合同整体流程说明》", "EContractSignChartPlugin_0", "hrmp-hrcs-formplugin", new Object[0]));
        } catch (Exception exception) {
            LOGGER.error(MessageFormat.format("ChargeRegisterPlugin http get error : {0}", url), exception);
            this.getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("请求计费系统失败：{0}", "ChargeRegisterPlugin_2", "hrmp-hrcs-formplugin", new Object[0]), exception.getMessage()));
        }

        JSONObject data = this.analysisResult(result);
        if (data == null) {
            isBind = false;
        } else {
            entity.set("servicekey", data.getString(PARAM_MAP.get("servicekey")));
            entity.set("serviceid", data.getString(PARAM_MAP.get("serviceid")));
            this.getView().showSuccessNotification(JSON.parseObject(result).getString("info"));
        }

        return isBind;
    }

    /**
     * Reads the tenant property "kd.hr.hrcs.chargeapi.mock.<key>.enable". The keys used are
     * "getCode", "oldRegister" and "newRegister". An unset property means false; any other value
     * goes through Boolean.parseBoolean, so only "true" in any letter case switches the simulation
     * on.
     */
    private boolean isChargeTimeoutMock(String key){
        boolean isChargeTimeout = false;
        String updatecharge = SystemPropertyUtils.getProptyByTenant("kd.hr.hrcs.chargeapi.mock."+key+".enable",RequestContext.get().getTenantId());
        if (HRStringUtils.isNotEmpty(updatecharge)) {
            isChargeTimeout = Boolean.parseBoolean(updatecharge);
        }
        return isChargeTimeout;
    }

    /**
     * Refuses at once when the tenant's failure count has reached RETRY_TIMES. That count expires
     * at the end of the day, as set in analysisRegisterResult. After that it follows the same
     * order as the bind flow: store the app token, check the tenant switch, then post.
     */
    private void registerToCharge(DynamicObject entity,String chargeDomain){
        Integer times = APP_CACHE.get(REGISTER_PREFIX+RequestContext.get().getTenantId(), Integer.class);
        if(times!=null && times.intValue()>=RETRY_TIMES){
            this.getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("错误次数已超过{0}次，注册服务暂时锁定，请于次日重新注册", "ChargeRegisterPlugin_13", "hrmp-hrcs-formplugin", new Object[0]),RETRY_TIMES));
            return;
        }

        boolean thirdApps = this.isThirdApps(entity);
        if(!thirdApps){
            return;
        }

        boolean isUpdatecharge = true;
        String updatecharge = SystemPropertyUtils.getProptyByTenant("kd.hr.hrcs.econtract.updatecharge", RequestContext.get().getTenantId());
        if (HRStringUtils.isNotEmpty(updatecharge)) {
            isUpdatecharge = Boolean.parseBoolean(updatecharge);
        }

        boolean isRegister = true;
        if(isUpdatecharge){
            isRegister = this.register(chargeDomain, entity);
        }

        LOGGER.info("registerToCharge isRegister={}",isRegister);
        if(isRegister){
            entity.set("userstatus","1");
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_chargeregister");
            helper.saveOne(entity);
            // Creates the default licence group entries for the newly registered record, using its
            // id. This runs only after the record has been saved as bound.
            ChargeLicGrpServiceHelper.saveNewDetail(entity.getLong("id")); // 注册成功，添加默认的新注册的许可组信息
            this.getView().showSuccessNotification(ResManager.loadKDString("注册成功", "ChargeRegisterPlugin_3", "hrmp-hrcs-formplugin", new Object[0]));
            this.getView().updateView();

            // 发送短信
            ChargeMessageServiceHelper.sendSms(MESSAGE_TEMPLATE_CODE_COMPANYSTATUS_CHANGED, entity, null);
        }
    }

    /**
     * Finds the enabled third-party app numbered "shr_charge" and sets its system password to a
     * salted hash of the trimmed access token. The save happens before any remote call, so the app
     * keeps the new value even if that call later fails. Returns false, with a notification, when
     * no such app exists.
     */
    private boolean isThirdApps(DynamicObject entity){
        HRBaseServiceHelper openApiHelper = new HRBaseServiceHelper("openapi_3rdapps");
        DynamicObject openApi = openApiHelper.queryOne("syspwd,modifier,modifytime", new QFilter[]{new QFilter("number", "=", "shr_charge"),new QFilter("enable", "=", "1")});
        LOGGER.info(MessageFormat.format("get open app is {0}", openApi));
        if (HRObjectUtils.isEmpty(openApi)) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有找到对应的第三方应用", "ChargeRegisterPlugin_4", "hrmp-hrcs-formplugin", new Object[0]));
            return false;
        }
        openApi.set("syspwd", PasswordEncryptUtil.getEncryptePasswordWithSalt(entity.getString("accesstoken").trim()));
        openApi.set("modifier", RequestContext.get().getCurrUserId());
        openApi.set("modifytime", new Date());
        openApiHelper.saveOne(openApi);
        return true;
    }

    /**
     * Posts the enterprise registration with the account, company details, this client's context
     * path as the domain and the access token as the app secret. On success it copies the service
     * key, service id and secret key from the reply onto the entity.
     */
    private boolean register(String chargeDomain, DynamicObject entity) {
        boolean isRegister = true;

        String accessToken = entity.getString("accesstoken").trim();
        Map<String, Object> param = new HashMap<>();
        param.put(PARAM_MAP.get("username"), entity.getString("username"));
        param.put("password", entity.getString("password"));
        param.put(PARAM_MAP.get("orgname"), entity.getString("orgname"));
        param.put(PARAM_MAP.get("orgsimplename"), entity.getString("orgsimplename"));

        param.put(PARAM_MAP.get("url"), RequestContext.get().getClientFullContextPath());
        param.put(PARAM_MAP.get("orgurl"), entity.getString("orgurl"));
        param.put(PARAM_MAP.get("email"), entity.getString("email"));

        param.put("tenantid", RequestContext.get().getTenantId());
        param.put("accountId", RequestContext.get().getAccountId());
        param.put("appId", "shr_charge");
        param.put("appSecuret", accessToken);
        param.put("user", "administrator");
        param.put("from", "2");
        // log a copy without the password
        Map<String, Object> logParam = new HashMap<>(param);
        logParam.remove("password");
        LOGGER.info("register map={}",JSON.toJSONString(logParam).replace(accessToken,""));
        String url = chargeDomain + "/tenant/cloud_auth/sign_enterprise.do";
        String result = null;
        try {

            if(this.isChargeTimeoutMock("newRegister")){
                LOGGER.info("newRegister chargeTimeoutMockStart,is ready to sleep {}ms",DEFAULT_READTIMEOUT);
                Thread.sleep(DEFAULT_READTIMEOUT);
                LOGGER.info("newRegister chargeTimeoutMockEnd",DEFAULT_READTIMEOUT);
            }else{
                result = HttpClientUtils.post(url, null, param, DEFAULT_CONNECTIONTIMEOUT, DEFAULT_READTIMEOUT);
            }
        } catch (ConnectTimeoutException connectException) {
            LOGGER.info(MessageFormat.format("kd.hr.hrcs.formplugin.web.econtract.ChargeRegisterPlugin.register http get connectException, result: {0}", connectException));
            this.getView().showErrorNotification(ResManager.loadKDString("访问许可服务失败，请查看网络环境是否通畅，或联系运维人员进行网络环境依赖检查，参见社区帮助文档《电子合同整体流程说明》", "EContractSignChartPlugin_0", "hrmp-hrcs-formplugin", new Object[0]));
        } catch (Exception exception) {
            LOGGER.error(MessageFormat.format("ChargeRegisterPlugin http get error : {0}", url), exception);
            this.getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("请求计费系统失败：{0}", "ChargeRegisterPlugin_2", "hrmp-hrcs-formplugin", new Object[0]), exception.getMessage()));
            isRegister = false;
        }

        // A null result, whether from a caught exception, the timeout simulation or an empty
        // reply, makes analysisRegisterResult return null without counting a failure. Only replies
        // that parse and carry a non-zero code add to the daily count.
        JSONObject data = this.analysisRegisterResult(result,entity);
        if (data == null) {
            isRegister = false;
        } else {
            entity.set("servicekey", data.getString(PARAM_MAP.get("servicekey")));
            entity.set("serviceid", data.getString(PARAM_MAP.get("serviceid")));
            entity.set("secretKey",data.getString(PARAM_MAP.get("secretKey")));
        }
        return isRegister;
    }

    /**
     * A code of 0 clears the tenant's failure counter and returns the "data" object. Any other
     * code, including a missing one, adds one to the counter and shows the reply's "info" together
     * with the attempts left.
     */
    private JSONObject analysisRegisterResult(String result,DynamicObject entity) {
        JSONObject jsonObject = this.getJsonResultObj(result);
        if(jsonObject == null){
            return null;
        }
        Integer code = jsonObject.getInteger("code");
        String cacheKey = REGISTER_PREFIX+RequestContext.get().getTenantId();
        if(code != null && code.equals(0)){
            LOGGER.info("------------------ChargeRegisterPlugin code==0");
            APP_CACHE.remove(cacheKey);
            LOGGER.info("------------------ChargeRegisterPlugin remove");
            return jsonObject.getJSONObject("data");
        } else {
            // failed attempts are counted until the end of the day
            int timeout = (int) Duration.between(LocalTime.now(), LocalTime.of(23,59,59)).getSeconds()+1;
            Integer times = APP_CACHE.get(cacheKey, Integer.class);
            times = times==null?1:times.intValue()+1;
            LOGGER.info("------------------ChargeRegisterPlugin code=="+code+";timeout="+timeout);
            APP_CACHE.put(cacheKey, times, timeout);
            // The attempts left is RETRY_TIMES minus the new count. The third failure of the day
            // shows 7, and at 10 registerToCharge refuses further attempts.
            this.getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("错误：{0}，剩余次数：{1}次，请输入正确的云通行证账户和密码", "ChargeRegisterPlugin_14", "hrmp-hrcs-formplugin", new Object[0]),jsonObject.getString("info"),RETRY_TIMES-times));
            return null;
        }

    }

    /**
     * Returns the "data" object when the parsed reply has code 0. Otherwise it shows the reply's
     * "info" and returns null. A code-0 reply without a "data" object also returns null, but shows
     * no message, and callers treat it as a failure.
     */
    private JSONObject analysisResult(String result) {
        JSONObject jsonObject = this.getJsonResultObj(result);
        if(jsonObject == null){
            return null;
        }

        Integer code = jsonObject.getInteger("code");
        if(code != null && code.equals(0)){
            return jsonObject.getJSONObject("data");
        } else {
            this.getView().showErrorNotification(jsonObject.getString("info"));
            return null;
        }

    }

    /**
     * Returns the parsed reply, or null after showing a generic failure message. That happens when
     * the text is empty, when it does not parse as a JSON object, or when a non-empty "status"
     * does not start with "2". For example "200" passes and "500" fails, and a reply with no
     * status passes.
     */
    private JSONObject getJsonResultObj(String result){
        if (HRStringUtils.isEmpty(result)) {
            this.getView().showErrorNotification(ResManager.loadKDString("服务请求失败，请联系管理员", "ChargeRegisterPlugin_6", "hrmp-hrcs-formplugin", new Object[0]));
            return null;
        }

        JSONObject jsonObject;
        try {
            jsonObject = JSON.parseObject(result);
        } catch (RuntimeException ex) {
            LOGGER.info(MessageFormat.format("ChargeRegisterPluginResolve smsResult error：{0}", result));
            this.getView().showErrorNotification(ResManager.loadKDString("服务请求失败，请联系管理员", "ChargeRegisterPlugin_6", "hrmp-hrcs-formplugin", new Object[0]));
            return null;
        }

        String status = jsonObject.getString("status");
        if (HRStringUtils.isNotEmpty(status) && !status.startsWith("2")) {
            this.getView().showErrorNotification(ResManager.loadKDString("服务请求失败，请联系管理员", "ChargeRegisterPlugin_6", "hrmp-hrcs-formplugin", new Object[0]));
            return null;
        }
        return jsonObject;
    }

}
