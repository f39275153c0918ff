/*
 * Asks for confirmation whenever the limitassigndimrange checkbox is changed. The prompt text
 * depends on whether the limit is being switched on or off. Before the prompt, the value before
 * the change is put in the page cache. If the user cancels, that cached value is written back;
 * choosing OK keeps the new value.
 */
package kd.hr.hrcs.formplugin.web.perm;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @Description 限制管理员分配维度数据范围插件
 */
@ExcludeFromJacocoGeneratedReport
public class LimitAdminAssignDimRangePlugin extends HRDataBaseEdit {
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);

        String name = args.getProperty().getName();
        if (HRStringUtils.equals("limitassigndimrange", name)) {
            // Only the first change in the set is read, and its new value is cast to Boolean.
            ChangeData changeData = args.getChangeSet()[0];
            Boolean newValue = (Boolean)changeData.getNewValue();
            String changeTip;
            if (newValue) {
                changeTip = ResManager.loadKDString(
                    "管理员分配维度数据范围时，将按管理员分组的数据范围限制可选的范围，是否开启？",
                    "LimitAdminAssignDimRangePlugin_1", "hrmp-hrcs-formplugin", new Object[0]);
            } else {
                changeTip =
                    ResManager.loadKDString("管理员分配维度数据范围时，不限制可选的维度范围，是否关闭？",
                        "LimitAdminAssignDimRangePlugin_2", "hrmp-hrcs-formplugin", new Object[0]);
            }

            // The old value is taken as the opposite of the new one, which holds for a two-state
            // checkbox. Checking the box, for example, caches "false".
            getPageCache().put("oldLimitVal", String.valueOf(!newValue));

            // The callback id "changeLimitConfirm" is the key that confirmCallBack checks for.
            getView().showConfirm(changeTip, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("changeLimitConfirm", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (HRStringUtils.equals(evt.getCallBackId(), "changeLimitConfirm")) {
            // Only Cancel does anything. OK leaves the changed value in place.
            if (evt.getResult().equals(MessageBoxResult.Cancel)) {
                // The restore is wrapped in beginInit and endInit so it is applied as
                // initialisation, not as a user edit. updateView then refreshes the control.
                getModel().beginInit();
                getModel().setValue("limitassigndimrange",
                    Boolean.valueOf(getPageCache().get("oldLimitVal")));
                getModel().endInit();
                getView().updateView("limitassigndimrange");
            }
        }
    }

}
