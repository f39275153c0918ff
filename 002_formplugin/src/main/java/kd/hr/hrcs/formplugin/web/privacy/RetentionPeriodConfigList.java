/*
 * Lists the role retention configurations. On creation it warns when the privacy data switch in
 * the app parameters is off. It asks for confirmation before the "enable" operation. The
 * confirmation uses two passes: the first call is cancelled while the prompt is shown, and a "Yes"
 * re-invokes "enable" with a marker option that lets the second pass through.
 */
package kd.hr.hrcs.formplugin.web.privacy;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 角色留存期配置列表插件
 *
 */
@ExcludeFromJacocoGeneratedReport
public class RetentionPeriodConfigList extends HRDataBaseList {

    /**
     * Serves both as the confirm callback id and as the option variable that marks an already
     * confirmed "enable" call.
     */
    private static final String KEY_ENABLE_CALL_BACK_ID = "enableConfirm";

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        Map<String, Object> paramsMap = SystemParamServiceHelper.loadAppParameterFromCache(
                new AppParam("15NPDX/GJFOO", RequestContext.get().getOrgId()));
        // The warning is shown only when the parameters load and the switch is missing or off. It
        // is not shown when no parameters are found at all.
        if (paramsMap != null) {
            Boolean isOpenPrivacySwitch = (Boolean) paramsMap.get("privacydataswitch");
            if (isOpenPrivacySwitch == null || !isOpenPrivacySwitch) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("隐私数据留存参数未开启，隐私留存相关配置将不生效。", "RetentionPeriodConfigList_0", "hrmp-hrcs-formplugin"));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate fo = (FormOperate) args.getSource();
        if ("enable".equals(fo.getOperateKey())) {
            // 二次确认回调
            RefObject<String> enableConfirm = new RefObject();
            // Present only on the call made from confirmCallBack, so a confirmed "enable" runs
            // without asking again.
            if (fo.getOption().tryGetVariableValue(KEY_ENABLE_CALL_BACK_ID, enableConfirm)) {
                return;
            }
            // 生成一个回调监听器
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(KEY_ENABLE_CALL_BACK_ID, this);
            this.getView().showConfirm(
                    ResManager.loadKDString("启用后系统将根据配置的留存期进行数据匿名化处理，请确认是否继续。", "RetentionPeriodConfigList_1",
                            "hrmp-hrcs-formplugin"), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
            // The first "enable" is always cancelled; it only runs again through confirmCallBack
            // after "Yes".
            args.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (KEY_ENABLE_CALL_BACK_ID.equals(messageBoxClosedEvent.getCallBackId())) {
            int result = messageBoxClosedEvent.getResult().getValue();
            // Only "Yes" re-runs the operation; "No" or closing the prompt leaves the records
            // unchanged.
            if (result == MessageBoxResult.Yes.getValue()) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(KEY_ENABLE_CALL_BACK_ID, "true");
                this.getView().invokeOperation("enable", operateOption);
            }
        }
    }
}
