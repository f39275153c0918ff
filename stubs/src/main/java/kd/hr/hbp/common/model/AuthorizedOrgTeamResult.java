// Stand-in for the host's HR base layer: the org teams a user has permission on, per struct
// project id, or all.
package kd.hr.hbp.common.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthorizedOrgTeamResult {

    private boolean hasAllOrgPerm;
    private Map<Long, List<Long>> hasPermOrgTeamMap;

    public AuthorizedOrgTeamResult(boolean hasAllOrgPerm) {
        this(hasAllOrgPerm, new HashMap<>());
    }

    public AuthorizedOrgTeamResult(boolean hasAllOrgPerm, Map<Long, List<Long>> hasPermOrgTeamMap) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgTeamMap = hasPermOrgTeamMap;
    }

    public static AuthorizedOrgTeamResult allOrg() {
        return new AuthorizedOrgTeamResult(true);
    }

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public Map<Long, List<Long>> getHasPermOrgTeamMap() {
        return hasPermOrgTeamMap;
    }
}
