// Stand-in for the host platform: whom a confirm box reports to, one plug-in or, without one,
// every plug-in of the form.
package kd.bos.form;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class ConfirmCallBackListener {

    private final String callBackId;
    private final Object plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    /** The plug-in instance is not written when the listener is serialised. */
    @JsonIgnore
    public Object getPlugin() {
        return plugin;
    }

    private java.util.Map<String, String> operateOption;

    public void setOperateOption(java.util.Map<String, String> operateOption) {
        this.operateOption = operateOption;
    }

    public java.util.Map<String, String> getOperateOption() {
        return operateOption;
    }
}
