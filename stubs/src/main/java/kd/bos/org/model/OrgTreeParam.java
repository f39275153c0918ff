// Stand-in for the host platform: which org tree is asked for (view, disabled and frozen orgs).
package kd.bos.org.model;

public class OrgTreeParam {

    private long orgViewId;
    private boolean includeDisable;
    private boolean includeFreeze;

    public long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public boolean isIncludeDisable() {
        return includeDisable;
    }

    public void setIncludeDisable(boolean includeDisable) {
        this.includeDisable = includeDisable;
    }

    public boolean isIncludeFreeze() {
        return includeFreeze;
    }

    public void setIncludeFreeze(boolean includeFreeze) {
        this.includeFreeze = includeFreeze;
    }
}
