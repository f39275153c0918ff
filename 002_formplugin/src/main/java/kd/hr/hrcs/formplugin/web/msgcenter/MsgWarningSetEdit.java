/*
 * Backs the edit page for the message warning settings. On new data it loads the existing
 * hrcs_warningset record numbered hrcs_msg_warningset, so the page edits that one record instead
 * of a blank one. Clicking the receive or consume template field opens the hrcs_msgtempcontext
 * modal, seeded with the field's current value. When the modal closes, the returned value is
 * written back into the field. The field key is the control key, the model property and the
 * close-callback action id, which is what links the click, the modal and the write-back.
 */
package kd.hr.hrcs.formplugin.web.msgcenter;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

@ExcludeFromJacocoGeneratedReport
public class MsgWarningSetEdit extends HRDataBaseEdit {
    /**
     * Each key must match a control, a model property and a callback action id at once, because
     * click and closedCallBack use it for all three.
     */
    private static final String KEY_MSG_TEMP_REC = "recmsgtemp";
    private static final String KEY_MSG_TEMP_CONSUME = "consumemsgtemp";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(KEY_MSG_TEMP_REC, KEY_MSG_TEMP_CONSUME);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_warningset");
        // The filter matches the settings record by its number, so at most the record loaded here
        // is bound to the page.
        QFilter filter = new QFilter("number", "=", "hrcs_msg_warningset");
        DynamicObject dynamicObject = serviceHelper.loadDynamicObject(new QFilter[] {filter});
        // When no such record exists, setDataEntity is not called and the event's data entity is
        // left as it was.
        if (null != dynamicObject) {
            e.setDataEntity(dynamicObject);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Keys are compared ignoring case, so an action id that differs only in case still reaches
        // the field named by that id.
        if (KEY_MSG_TEMP_REC.equalsIgnoreCase(actionId) || KEY_MSG_TEMP_CONSUME.equalsIgnoreCase(actionId)) {
            @SuppressWarnings("unchecked")
            Map<String, String> data = (Map<String, String>) closedCallBackEvent.getReturnData();
            // A null return map leaves the field unchanged. A map without a "value" entry sets the
            // field to an empty string.
            if (null != data) {
                this.getModel().setValue(actionId, data.getOrDefault("value", ""));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Assumes every click source is a Control, since the cast is unchecked.
        String key = ((Control) evt.getSource()).getKey();
        if (KEY_MSG_TEMP_REC.equalsIgnoreCase(key) || KEY_MSG_TEMP_CONSUME.equalsIgnoreCase(key)) {
            // String.valueOf turns a null field value into the text "null", and that text is what
            // the modal receives as "value".
            showTemplateContext(key, String.valueOf(this.getModel().getValue(key)), "hrcs_msgcenter");
        }
    }

    private void showTemplateContext(String keyMsgTemp, String value, String entityNumber) {
        FormShowParameter formShowParameter = new FormShowParameter();
        // The field key doubles as the callback action id, so closedCallBack knows which of the
        // two fields to update.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, keyMsgTemp));
        formShowParameter.setFormId("hrcs_msgtempcontext");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setHasRight(true);
        // These custom params are what the template modal reads; "value" carries the current
        // template text from the clicked field.
        formShowParameter.getCustomParams().put("entityNumber", entityNumber);
        formShowParameter.getCustomParams().put("FROM", "MSG");
        formShowParameter.getCustomParams().put("value", value);
        formShowParameter.getCustomParams().put("isIgnoreLicense", true);
        getView().showForm(formShowParameter);
    }
}
