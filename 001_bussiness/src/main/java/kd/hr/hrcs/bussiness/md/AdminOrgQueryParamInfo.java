package kd.hr.hrcs.bussiness.md;

/**
 * Which admin orgs a query of the admin org tree shows: departments, disabled orgs, unused orgs.
 */
public class AdminOrgQueryParamInfo {

    /**
     * Flags are final and set only in the constructor.
     */
    private final boolean showDept;
    private final boolean showDisabled;
    private final boolean showUnused;

    /**
     * A true flag shows that kind of org; false hides it.
     */
    public AdminOrgQueryParamInfo(boolean showDept, boolean showDisabled, boolean showUnused) {
        this.showDept = showDept;
        this.showDisabled = showDisabled;
        this.showUnused = showUnused;
    }

    public boolean isShowDept() {
        return showDept;
    }

    public boolean isShowDisabled() {
        return showDisabled;
    }

    public boolean isShowUnused() {
        return showUnused;
    }
}
