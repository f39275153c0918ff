// Stand-in for the host's HR base layer: the values of a dimension a user has permission on,
// or all.
package kd.hr.hbp.common.model;

import java.util.HashSet;
import java.util.Set;

public class DimValueResult {

    private boolean all;
    private Set<String> dimValues;

    public DimValueResult(boolean all) {
        this(all, new HashSet<>());
    }

    public DimValueResult(boolean all, Set<String> dimValues) {
        this.all = all;
        this.dimValues = dimValues;
    }

    public boolean isAll() {
        return all;
    }

    public Set<String> getDimValues() {
        return dimValues;
    }
}
