// Stand-in for the host platform: who is calling. The runner sets the current user from the
// session file. The session's context is the default of every thread; a pool thread
// (kd.bos.threads) runs a task with the context current when the task was handed in, and
// set() there changes only that thread's context.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static volatile RequestContext session = new RequestContext();
    private static final ThreadLocal<RequestContext> BOUND = new InheritableThreadLocal<>();

    private long currUserId = 1L;
    private long orgId = 1L;
    private String tenantId = "hrcs";
    private String accountId = "hrcs";
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        RequestContext bound = BOUND.get();
        return bound != null ? bound : session;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    public static void set(RequestContext context) {
        if (BOUND.get() != null) {
            BOUND.set(context);
        } else {
            session = context;
        }
    }

    /** The task to run in another thread with the context current now. */
    public static Runnable propagate(Runnable task) {
        RequestContext context = get();
        return () -> {
            RequestContext before = BOUND.get();
            BOUND.set(context);
            try {
                task.run();
            } finally {
                BOUND.set(before);
            }
        };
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

    /** The trace id of the request: one per context. */
    public String getTraceId() {
        return traceId;
    }

    private final String traceId = Long.toHexString(System.nanoTime());

    /** Binds the context (the caller's, handed to a pool thread) to the current thread. */
    public static RequestContext copyAndSet(RequestContext context) {
        BOUND.set(context);
        return context;
    }

    /** The web address this host's pages are served under. */
    public String getClientFullContextPath() {
        return "http://localhost:8080/ierp/";
    }
}
