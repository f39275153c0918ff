/*
 * Opens the hrcs_labeldialogshow form as a modal dialog. It passes the type and the ids,
 * serialized as a JSON string, as custom parameters, and registers a close callback on the calling
 * plugin under the key disableRef.
 */
package kd.hr.hrcs.formplugin.web.label.util;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/*
 * 打标信息表单弹窗入口
 **/

public class LabelDialogShowUtil {
    /**
     * This key is public so the calling plugin can recognise this dialog's close event in its
     * callback handling.
     */
    public static final String CALL_BACK_DISABLE_REF = "disableRef";
    private static final String PAGE_DIALOG_SHOW = "hrcs_labeldialogshow";

    public static void openLabelDialog(AbstractFormPlugin plugin, List<Long> ids, String type) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(PAGE_DIALOG_SHOW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setHasRight(true);
        showParameter.setCustomParam("type", type);
        showParameter.setCustomParam("ids", SerializationUtils.toJsonString(ids));
        showParameter.setCloseCallBack(new CloseCallBack(plugin, CALL_BACK_DISABLE_REF));
        plugin.getView().showForm(showParameter);
    }
}
