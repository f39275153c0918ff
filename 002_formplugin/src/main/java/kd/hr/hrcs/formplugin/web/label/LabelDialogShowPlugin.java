/*
 * Drives a confirmation dialog for disabling either labels or label objects, chosen by the "type"
 * custom parameter that the opener passes in. After binding, the message text is picked to match
 * that type. The "viewpolicy" operation opens the strategy list with the passed ids forwarded. The
 * "enter" operation parses the ids, disables the related strategies, and returns "true" to the
 * parent. The "close" operation returns "false". Both of these then close the dialog, so the
 * caller can tell a confirm from a cancel.
 */
package kd.hr.hrcs.formplugin.web.label;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.hr.hrcs.bussiness.service.label.LabelObjectServiceHelper;

public class LabelDialogShowPlugin extends AbstractFormPlugin {
    /**
     * Keys read from this dialog's own show parameter. IDS holds the ids as a JSON array string,
     * since "enter" casts it to String and parses it.
     */
    public static final String TYPE = "type";
    public static final String IDS = "ids";

    public static final String TYPE_LABEL = "label";
    /**
     * Key under which the ids are forwarded to the strategy list for any type other than labelobj.
     */
    public static final String LABEL_IDS = "labelIds";

    public static final String TYPE_LABEL_OBJECT = "labelobj";
    public static final String LABEL_OBJECT_IDS = "labelObjectIds";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Label label = this.getControl("labelap");
        String type = (String) this.getView().getFormShowParameter().getCustomParam(TYPE);
        // Any type other than labelobj, including a missing one, is treated as a label.
        if (TYPE_LABEL_OBJECT.equals(type)) {
            label.setText(ResManager.loadKDString("禁用打标对象后，其打标策略将被同步禁用，确定禁用吗？", "LabelDialogShowPlugin_0", "hrmp-hrcs-formplugin", new Object[]{}));
        } else {
            label.setText(ResManager.loadKDString("禁用标签后，其打标策略将被同步禁用，确定禁用吗？", "LabelDialogShowPlugin_1", "hrmp-hrcs-formplugin", new Object[]{}));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("viewpolicy".equals(operateKey)) {
            // Opens hrcs_lblstrategy as a tree list in a new window. The ids string is passed on
            // unparsed.
            ListShowParameter showListForm = ShowFormHelper.createShowListForm("hrcs_lblstrategy", true, 0, false);
            showListForm.setFormId("bos_treelist");
            showListForm.getOpenStyle().setShowType(ShowType.NewWindow);
            String type = (String) this.getView().getFormShowParameter().getCustomParam(TYPE);
            if (TYPE_LABEL_OBJECT.equals(type)) {
                showListForm.setCustomParam(LABEL_OBJECT_IDS, this.getView().getFormShowParameter().getCustomParam(IDS));
            } else {
                showListForm.setCustomParam(LABEL_IDS, this.getView().getFormShowParameter().getCustomParam(IDS));
            }
            getView().showForm(showListForm);
        } else if ("enter".equals(operateKey)) {
            String idStr = (String) this.getView().getFormShowParameter().getCustomParam(IDS);
            // IDS must be a JSON array of numbers. For example, "[1001,1002]" becomes [1001L,
            // 1002L].
            List<Long> idList = SerializationUtils.fromJsonStringToList(idStr, Long.class);
            String type = (String) this.getView().getFormShowParameter().getCustomParam(TYPE);
            if (TYPE_LABEL_OBJECT.equals(type)) {
                LabelObjectServiceHelper.disableLblStrategy4LblObj(idList);
            } else {
                LabelObjectServiceHelper.disableLblStrategy4Lbl(idList);
            }
            // The parent gets "true" only after the disable call returns. If that call throws,
            // nothing is returned and the dialog stays open.
            this.getView().returnDataToParent("true");
            this.getView().close();
        } else if ("close".equals(operateKey)) {
            this.getView().returnDataToParent("false");
            this.getView().close();
        }
    }
}
