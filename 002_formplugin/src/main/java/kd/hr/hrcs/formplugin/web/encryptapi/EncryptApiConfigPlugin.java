/*
 * Drives the encrypted API transfer setting. A checkbox turns it on, and the encryption scheme
 * field is shown and required only while the checkbox is on. A change to the checkbox is not
 * applied at once. propertyChanged opens an OK/Cancel confirmation tagged with a callback id.
 * confirmCallBack then either applies the new state or puts the checkbox back. beforeBindData sets
 * the scheme's starting visibility from the stored checkbox value.
 */
package kd.hr.hrcs.formplugin.web.encryptapi;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 加密方案配置
 **/
public class EncryptApiConfigPlugin extends HRDataBaseEdit {

    private static final String ENCRYPT_API = "encryptapi";
    private static final String ENCRYPT_SCHEME = "encryptscheme";
    /**
     * These callback ids link each confirmation dialog to its branch in confirmCallBack, so they
     * must match the case labels there.
     */
    private static final String OPEN_ENCRYPT_CALL_BACK = "openEncryptCallBack";
    private static final String CLOSE_ENCRYPT_CALL_BACK = "closeEncryptCallBack";

    //在绑定数据前调用 加密方案是否显示
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // A null value counts as false, so a record with no flag starts with the scheme hidden.
        Boolean isPrivacyOpen = (Boolean) this.getModel().getValue(ENCRYPT_API);
        // 是否启用加密
        if(isPrivacyOpen != null && isPrivacyOpen){
            setEncryptSchemeValue();
        }else {
            this.getView().setVisible(Boolean.FALSE, ENCRYPT_SCHEME);
        }
    }

    // 属性值改变
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // 启用加密
        if (ENCRYPT_API.equals(fieldKey)){
            // Only the first change entry is read, and its new value decides which confirmation is
            // shown.
            Boolean isPrivacyOpen = (Boolean) e.getChangeSet()[0].getNewValue();
            if (isPrivacyOpen != null && isPrivacyOpen){
                // 启用加密提示语
                String format = ResManager.loadKDString("启用后，将根据加密方案在初始化定调薪记录同步至薪酬管理时进行数据加密传输，提供更高等级的数据安全保障。", "EncryptApiConfigPlugin_1", "hrmp-hbp-formplugin", new Object[0]);
                this.getView().showConfirm(format, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(OPEN_ENCRYPT_CALL_BACK));
            }else {
                // 取消加密提示语
                String format = ResManager.loadKDString("关闭后，已调用【默认加密方案】的方法将无法进行加密传输，请确认。", "EncryptApiConfigPlugin_2", "hrmp-hbp-formplugin", new Object[0]);
                this.getView().showConfirm(format, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CLOSE_ENCRYPT_CALL_BACK));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Any result other than Yes, including closing the dialog, goes to the revert branch
        // below.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            String callBackId = messageBoxClosedEvent.getCallBackId();
            switch (callBackId) {
                case OPEN_ENCRYPT_CALL_BACK:
                    setEncryptSchemeValue();
                    break;
                case CLOSE_ENCRYPT_CALL_BACK:
                    // 不启用
                    this.getView().getModel().setValue(ENCRYPT_SCHEME, null);
                    this.getView().setVisible(Boolean.FALSE, ENCRYPT_SCHEME);
                    break;
                default:
                    break;
            }
        } else {
            String callBackId = messageBoxClosedEvent.getCallBackId();
            switch (callBackId) {
                case OPEN_ENCRYPT_CALL_BACK:
                    // The user declined to enable encryption, so the checkbox is turned off again.
                    // For example, ticking the box and pressing Cancel leaves it unticked with the
                    // scheme hidden.
                    updateEncryptCheckBoxValue(false);
                    this.getView().setVisible(Boolean.FALSE, ENCRYPT_SCHEME);
                    break;
                case CLOSE_ENCRYPT_CALL_BACK:
                    // The user declined to disable encryption, so the checkbox is ticked again and
                    // the scheme is shown and required as before.
                    updateEncryptCheckBoxValue(true);
                    setEncryptSchemeValue();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The checkbox is written inside beginInit/endInit so the revert is handled as initialisation,
     * not as a new user edit that would prompt again. updateView then refreshes the control on
     * screen.
     */
    private void updateEncryptCheckBoxValue(boolean flag) {
        this.getModel().beginInit();
        this.getModel().setValue(ENCRYPT_API, flag);
        this.getModel().endInit();
        this.getView().updateView(ENCRYPT_API);
    }

    /**
     * Makes the scheme field visible and mandatory. The cast assumes the scheme control is a base
     * data field.
     */
    private void setEncryptSchemeValue(){
        this.getView().setVisible(Boolean.TRUE, ENCRYPT_SCHEME);
        BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(ENCRYPT_SCHEME);
        basedataEdit.setMustInput(true);
    }
}
