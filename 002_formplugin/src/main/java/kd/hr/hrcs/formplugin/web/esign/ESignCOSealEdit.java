/*
 * Edit page for an e-sign company seal. When a new record is created, it fills in the e-sign
 * service provider, corporate entity and e-sign app from custom parameters passed by the opener,
 * turning corporate and app numbers into ids through helper utilities. sealSortControl links the
 * seal type field to the seal sort radio group; it runs before binding and on each change of that
 * group. The seal picture is editable for new records, or when the third-party audit status is
 * "2". A successful save clears the operation rule cache, returns an empty map to the parent and
 * closes the page.
 */
package kd.hr.hrcs.formplugin.web.esign;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.esign.constant.ESignCOSealEditPage;
import kd.hr.hrcs.bussiness.service.esign.util.ESignAppCfgUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignCOSealMgrUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 电子签企业印章,编辑界面插件
 */
public class ESignCOSealEdit extends HRDataBaseEdit implements ESignCOSealEditPage {

    private static final Log LOGGER = LogFactory.getLog(ESignCOSealEdit.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        Long spId = (Long) formShowParameter.getCustomParam("spId");
        // Each prefill is skipped when its parameter is absent, so that field keeps the model
        // default.
        if (ObjectUtils.isNotEmpty(spId)) {
            this.getModel().setValue("esignsp", spId);
        }
        String corporateNumber = (String) formShowParameter.getCustomParam("corporateNumber");
        if (StringUtils.isNotBlank(corporateNumber)) {
            this.getModel().setValue("corporate", ESignCOSealMgrUtil.getCorporateId(corporateNumber));
        }
        String appNumber = (String) formShowParameter.getCustomParam("appNumber");
        if (StringUtils.isNotBlank(appNumber)) {
            this.getModel().setValue("esignapp", ESignAppCfgUtil.getESignAppId(appNumber));
        }
        // Seal type starts as mandatory here; sealSortControl makes it optional when the seal sort
        // is larseal.
        BasedataEdit sealTypeControl = (BasedataEdit) this.getControl("sealtype");
        setMustInput(sealTypeControl);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // For existing records, whether the picture can be edited depends on the stored
        // third-party audit status.
        if (OperationStatus.ADDNEW == status) {
            this.getView().setEnable(Boolean.TRUE, "sealpic");
        } else {
            String thirdAuditStatus = (String) this.getModel().getValue("thirdauditstatus");
            if ("2".equals(thirdAuditStatus)) {
                this.getView().setEnable(Boolean.TRUE, "sealpic");
            } else {
                this.getView().setEnable(Boolean.FALSE, "sealpic");
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        sealSortControl();
        // Marks the model as unchanged after sealSortControl may have cleared sealtype, so simply
        // opening the page does not count as an unsaved edit.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners("btnsave", "btncancel");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        String clickKey = ctlSource.getKey();
        switch (clickKey) {
            // Cancel closes the view directly, without running any operation.
            case "btncancel":
                this.getView().close();
                break;
            case "btnsave":
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propName = args.getProperty().getName();
        // Only changes to the seal sort group re-evaluate the seal type field; all other
        // properties are ignored here.
        if ("sealsortradiogrp".equals(propName)) {
            sealSortControl();
        }
    }

    /**
     * 印章归属类型为"法人专用章",印章类型不显示
     */
    private void sealSortControl() {
        BasedataEdit sealTypeControl = (BasedataEdit) this.getControl("sealtype");
        String sealSort = getModelValStr("sealsortradiogrp");
        // For larseal, the seal type is made optional, emptied and hidden, so no leftover value is
        // saved. Any other sort value, including an empty one, makes the field mandatory and
        // visible.
        if ("larseal".equals(sealSort)) {
            setNotMustInput(sealTypeControl);
            setModelNullVal("sealtype");
            hide("sealtype");
        } else {
            setMustInput(sealTypeControl);
            show("sealtype");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Requires both a Save operation instance and the save key, so Save-type operations with
        // other keys do not close the page.
        if (formOperate instanceof Save && StringUtils.equals("save", formOperate.getOperateKey())) {
            OperationResult operationResult = args.getOperationResult();
            // Runs only on success; a failed or missing result leaves the page open so the user
            // can correct the input.
            if (operationResult != null && operationResult.isSuccess()) {
                OpBizRuleSetServiceHelper.clearCache();
                Map<String, Object> returnData = new HashMap<>(0);
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        }
    }
}
