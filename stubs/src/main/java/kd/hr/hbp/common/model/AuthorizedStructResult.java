// Stand-in for the host's HR base layer: the struct projects a user can reach, or all.
package kd.hr.hbp.common.model;

import java.util.List;

public class AuthorizedStructResult {

    private boolean hasAllStructPerm;
    private List<Long> structProjectIds;

    public AuthorizedStructResult(boolean hasAllStructPerm, List<Long> structProjectIds) {
        this.hasAllStructPerm = hasAllStructPerm;
        this.structProjectIds = structProjectIds;
    }

    public boolean isHasAllStructPerm() {
        return hasAllStructPerm;
    }

    public List<Long> getStructProjectIds() {
        return structProjectIds;
    }
}
