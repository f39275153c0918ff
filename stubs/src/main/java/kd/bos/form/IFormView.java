// Stand-in for the host platform: an open form as its plug-ins see it.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    String getEntityId();

    String getPageId();

    IPageCache getPageCache();

    IFormView getParentView();

    /** Another open form of the session by its page id, or null. */
    IFormView getView(String pageId);

    /** Keeps the data the form gives back when it closes. */
    void setReturnData(Object data);

    /** A message box whose closing is answered to the listener (answered like a confirm box). */
    void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showTipNotification(String message);

    /** A tip that stays the given milliseconds. */
    void showTipNotification(String message, Integer millis);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    /** Covers the form with a loading mask showing the text, until hideLoading. */
    void showLoading(LocaleString text);

    void hideLoading();

    void showSuccessNotification(String message, Integer millis);

    /** Shows a tip beside a field. */
    void showFieldTip(FieldTip fieldTip);

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener);

    /** A confirm box with a detail text and its own button names (by MessageBoxResult value). */
    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    /** A confirm box with a detail text; without a listener nobody hears the answer. */
    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener);

    /** The browser opens the url (a file offered for download). */
    void openUrl(String url);

    /** As above, with a value handed back to the listener with the answer (getCustomVaule). */
    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue);

    /** Changes the status of the open form (e.g. to VIEW). */
    void setStatus(OperationStatus status);

    /** Keeps the changes made to the form's show parameter for the page's later requests. */
    void cacheFormShowParameter();

    void showForm(FormShowParameter parameter);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void returnDataToParent(Object data);

    void close();

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    /** A service of the form: its page cache (IPageCache) or its client channel (IClientViewProxy). */
    <T> T getService(Class<T> type);

    /** The browser downloads the file at the url. */
    void download(String url);

    /** Makes controls built at run time (and the controls they hold) known to the form by key. */
    void createControlIndex(List<Control> controls);

    /** Changes a control's metadata in the browser (e.g. its height or visibility). */
    void updateControlMetadata(String key, Map<String, Object> metadata);

    /** Sends the actions queued on another form (e.g. a notification on the parent) to the browser. */
    void sendFormAction(IFormView view);

    /** Controls built at run time: each lookup of these keys asks the plug-ins (onGetControl) for the control. */
    void addCustomControls(String[] keys);
    /** Sets the title the form shows. */
    void setFormTitle(kd.bos.dataentity.entity.LocaleString title);
}
