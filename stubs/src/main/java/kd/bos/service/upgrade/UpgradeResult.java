// Stand-in for the host platform: what an upgrade service reports (success, log, error, level).
package kd.bos.service.upgrade;

public class UpgradeResult {

    private boolean success;
    private String log = "";
    private String errorInfo;
    private String el;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getLog() {
        return log;
    }

    /** Each call adds a line to the log. */
    public void setLog(String log) {
        this.log = this.log.isEmpty() ? log : this.log + "\n" + log;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getEl() {
        return el;
    }

    public void setEl(String el) {
        this.el = el;
    }
}
