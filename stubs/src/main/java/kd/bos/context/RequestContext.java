// Stand-in for the host platform: who is calling. The runner sets the current user from the
// session file.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static RequestContext current = new RequestContext();

    private long currUserId = 1L;
    private long orgId = 1L;
    private String tenantId = "hrcs";
    private String accountId = "hrcs";
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return current;
    }

    /** The context of the current thread, as a worker thread takes it. */
    public static RequestContext getOrCreate() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    /** The user's language. */
    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
