/*
 * Shows the error summary of a permission initialization check and lets the user download its
 * result workbook or import again. afterBindData copies four error counts from the form's custom
 * parameters into labels. click reads the record id and number from the same parameters and picks
 * an action by button key. The two download buttons call RecordExcelWriter with different flags.
 * The re-upload button opens the import start form inside the current form.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import java.util.EventObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.formplugin.web.perm.init.excel.RecordExcelWriter;

/***
 * 权限初始化的错误清单
 */
@ExcludeFromJacocoGeneratedReport
public class PermInitCheckResultPlugin extends HRDynamicFormBasePlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btndownall", "btndownerror", "btnreupload");
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Each count is a custom parameter unboxed by a cast, so the opener must pass all four as
        // Integer values; a missing one throws a NullPointerException before any label is set.
        int userRoleErrorNum = (int) parameter.getCustomParam("userRoleErrorNum");
        int dateRuleErrorNum = (int) parameter.getCustomParam("dateRuleErrorNum");
        int bdDataRuleErrorNum = (int) parameter.getCustomParam("bdDataRuleErrorNum");
        int fieldErrorNum = (int) parameter.getCustomParam("fieldErrorNum");

        Label userRoleLabel = (Label) this.getControl("userrole_failnum");
        userRoleLabel.setText(userRoleErrorNum + "");

        Label drLabel = (Label) this.getControl("dr_failnum");
        drLabel.setText(dateRuleErrorNum + "");

        Label bdLabel = (Label) this.getControl("bd_failnum");
        bdLabel.setText(bdDataRuleErrorNum + "");

        Label fieldLabel = (Label) this.getControl("field_failnum");
        fieldLabel.setText(fieldErrorNum + "");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Both record parameters are read before the button key is checked, so every handled click
        // needs recordId present as a numeric string, e.g. "1024" becomes 1024L.
        Long recordId = Long.parseLong((String) parameter.getCustomParam("recordId"));
        String recordNumber = (String) parameter.getCustomParam("recordNumber");

        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btndownall":
                // The two download calls differ only in the fourth flag: true for this button and
                // false for the error-only button below.
                RecordExcelWriter.downloadRecordExcel(recordId, recordNumber, true, true, this.getView());
                break;
            case "btndownerror":
                RecordExcelWriter.downloadRecordExcel(recordId, recordNumber, true, false, this.getView());
                break;
            case "btnreupload":
                showPermImportStart(recordId);
                break;
            default:
                break;
        }
    }

    private void showPermImportStart(Long recordId) {
        this.getView().getModel().getDataEntity();
        FormShowParameter showParameter = new FormShowParameter();
        // The start form receives the record id as a string and importFlag "userRole", and its
        // close is reported to this plugin under the action id "importFinish".
        showParameter.setFormId("hrcs_permimportstart");
        showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        showParameter.setCustomParam("recordId", recordId.toString());
        showParameter.setCustomParam("importFlag", "userRole");
        CloseCallBack closeCallBack = new CloseCallBack(this, "importFinish");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }
}
