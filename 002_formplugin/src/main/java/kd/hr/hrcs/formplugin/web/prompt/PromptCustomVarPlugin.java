/*
 * Runs a dialog form that edits a custom prompt variable: the text before it, a JSON field naming
 * a business service, and the text after it. Running the "validattext" operation first checks that
 * the JSON has the cloudId, appId, serviceName, methodName and param keys with non-empty values.
 * It then calls that service once as a trial. If the call succeeds, the three texts go back to the
 * parent form. If the call fails with a KDException, the user is asked whether to save anyway;
 * answering yes returns the data and re-runs the operation with an "afterconfirm" flag that skips
 * the service call.
 */
package kd.hr.hrcs.formplugin.web.prompt;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 自定义变量 form plugin
 */
@ExcludeFromJacocoGeneratedReport
public class PromptCustomVarPlugin extends AbstractFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(PromptEditPlugin.class);
    /**
     * Callback id for the confirm box shown after a failed service call; confirmCallBack reacts
     * only to this id.
     */
    private static final String CONFIRM_SAVE_CUST_VAR = "confirmSaveCustVar";
    /**
     * Operation option key; its presence on a re-run operation means the user already confirmed,
     * so the trial service call is skipped.
     */
    private static final String AFTERCONFIRM = "afterconfirm";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        super.beforeDoOperation(args);
        switch (operate.getOperateKey()) {
            case "validattext":
                // Any validation failure cancels the operation, and the tip has already been shown
                // by setValidatParam.
                if (setValidatParam()) {
                    RefObject<String> afterConfirm = new RefObject();
                    // Only checks whether the variable exists, not its value; the confirm callback
                    // sets it to "true".
                    if (!operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                        try {
                            Map<String, String> textfieldMap = HRJSONUtils.cast(
                                    (String) getModel().getValue("textfield"), Map.class);
                            // Uses the five validated map values as cloud, app, service, method
                            // and the single argument. Only the absence of an exception matters
                            // here; the call's return value is ignored.
                            HRMServiceHelper.invokeBizService(textfieldMap.get("cloudId"), textfieldMap.get("appId"),
                                    textfieldMap.get("serviceName"), textfieldMap.get("methodName"),
                                    new Object[]{textfieldMap.get("param")});
                            returnParentData();
                        } catch (KDException e) {
                            // A KDException from the call does not abort saving outright; the user
                            // decides through the confirm box handled in confirmCallBack.
                            ConfirmCallBackListener confirmCallBackListener =
                                    new ConfirmCallBackListener(CONFIRM_SAVE_CUST_VAR, this);
                            // 服务调用失败提示“获取微服务失败，是否继续保存？”
                            getView()
                                    .showConfirm(
                                            ResManager.loadKDString("获取微服务失败，是否继续保存？",
                                                    "PromptCustomVarPlugin_12",
                                                    "hrmp-hrcs-formplugin",
                                                    new Object[0]),
                                            MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                                            confirmCallBackListener);
                            // Stops the current run; a confirmed save re-invokes the operation
                            // from the callback.
                            args.setCancel(true);
                        } catch (Exception e) {
                            // Other exceptions are only logged; the dialog neither returns data
                            // nor cancels the operation.
                            LOGGER.error(e);
                        }
                    }

                } else {
                    args.setCancel(true);
                }
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (event.getCallBackId().equals(CONFIRM_SAVE_CUST_VAR)) {
            int result = event.getResult().getValue();
            // Only a Yes result continues; any other answer leaves the dialog as it is.
            if (result == MessageBoxResult.Yes.getValue()) {
                OperateOption operateOption = OperateOption.create();
                returnParentData();
                // Setting this flag makes beforeDoOperation skip the service call on the re-run.
                operateOption.setVariableValue(AFTERCONFIRM, "true");
                getView().invokeOperation("validattext", operateOption);
            }
        }
    }

    /**
     * 父界面回传值设置
     */

    private void returnParentData() {
        // 回传父界面值
        Map<String, String> returnData = new HashMap<>(16);
        // Raw model values are passed back unchanged, so the textfield JSON reaches the parent as
        // the user typed it.
        String textabove = (String) getModel().getValue("textabove");
        String textfield = (String) getModel().getValue("textfield");
        String textlater = (String) getModel().getValue("textlater");
        returnData.put("textabove", textabove);
        returnData.put("textfield", textfield);
        returnData.put("textlater", textlater);
        getView().returnDataToParent(returnData);
        // Closing right after returning ensures the parent receives the data only once per dialog.
        getView().close();
    }

    /**
     * 保存校验
     */
    private boolean setValidatParam() {

        try {
            // Collects every failing key's message, each followed by a full-width comma, so all
            // problems appear in one tip.
            StringBuffer sb = new StringBuffer();

            // Parsing fails with an IOException when the field is not valid JSON, which sends
            // control to the format hint below.
            Map<String, String> textfield =
                    HRJSONUtils.cast((String) getModel()
                            .getValue("textfield"), Map.class);

            validatText(textfield, "cloudId", ResManager.loadKDString("业务云id值不能为空", "PromptCustomVarPlugin_1",
                    "hrmp-hrcs-formplugin", new Object[0]), ResManager.loadKDString("业务云id键有误",
                    "PromptCustomVarPlugin_2",
                    "hrmp-hrcs-formplugin", new Object[0]), sb);

            validatText(textfield, "appId", ResManager.loadKDString("应用id值不能为空", "PromptCustomVarPlugin_3",
                    "hrmp-hrcs-formplugin", new Object[0]), ResManager.loadKDString("应用id键有误",
                    "PromptCustomVarPlugin_4",
                    "hrmp-hrcs-formplugin", new Object[0]), sb);

            validatText(textfield, "serviceName", ResManager.loadKDString("服务名值不能为空", "PromptCustomVarPlugin_5",
                    "hrmp-hrcs-formplugin", new Object[0]), ResManager.loadKDString("服务名键有误",
                    "PromptCustomVarPlugin_6",
                    "hrmp-hrcs-formplugin", new Object[0]), sb);

            validatText(textfield, "methodName", ResManager.loadKDString("方法名值不能为空", "PromptCustomVarPlugin_7",
                    "hrmp-hrcs-formplugin", new Object[0]), ResManager.loadKDString("方法名键有误",
                    "PromptCustomVarPlugin_8",
                    "hrmp-hrcs-formplugin", new Object[0]), sb);

            validatText(textfield, "param", ResManager.loadKDString("参数值不能为空", "PromptCustomVarPlugin_9",
                    "hrmp-hrcs-formplugin", new Object[0]), ResManager.loadKDString("参数键有误", "PromptCustomVarPlugin_10",
                    "hrmp-hrcs-formplugin", new Object[0]), sb);

            String str = sb.toString();
            if (HRStringUtils.isNotEmpty(str)) {
                // Drops the trailing separator. For example, "A，B，" becomes "A，B", and then "！" is
                // appended.
                str = str.substring(0, str.length() >= 1 ? str.length() - 1 : 0);
                this.getView().showTipNotification(str + "！");
                return false;
            } else {
                return true;
            }
        } catch (IOException e) {
            // The message shows the expected JSON shape with all five keys.
            getView().showTipNotification(ResManager.loadKDString("请按要求录入自定义变量"
                            + "{\"cloudId\":\"\",\"appId\":\"\",\"serviceName\":\"\",\"m"
                            + "ethodName\":\"\",\"param\":\"\"}",
                    "PromptCustomVarPlugin_13",
                    "hrmp-hrcs-formplugin", new Object[0]));
            LOGGER.error(e);
        }
        // Reached only after a parse failure, so invalid JSON never counts as valid.
        return false;
    }

    /**
     * Adds keyDes when the key is missing, or des when the key exists but its value is null or
     * empty; nothing is added otherwise. Values are read as Strings.
     */
    private void validatText(Map textfield, String key, String des, String keyDes, StringBuffer sb) {
        if (!textfield.containsKey(key)) {
            sb.append(keyDes).append("，");
        } else if (HRStringUtils.isEmpty((String) textfield.get(key))) {
            sb.append(des).append("，");
        }
    }
}
