// Stand-in for the host's HR base layer: the orgs a user has permission on, each with its
// include-subordinates flag, or all orgs.
package kd.hr.hbp.common.model;

import java.util.ArrayList;
import java.util.List;

public class AuthorizedOrgResultWithSub {

    private boolean hasAllOrgPerm;
    private List<OrgSubInfo> hasPermOrgsWithSub;

    public AuthorizedOrgResultWithSub(boolean hasAllOrgPerm, List<OrgSubInfo> hasPermOrgsWithSub) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgsWithSub = hasPermOrgsWithSub;
    }

    public static AuthorizedOrgResultWithSub allOrg() {
        return new AuthorizedOrgResultWithSub(true, new ArrayList<>());
    }

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public List<OrgSubInfo> getHasPermOrgsWithSub() {
        return hasPermOrgsWithSub;
    }
}
