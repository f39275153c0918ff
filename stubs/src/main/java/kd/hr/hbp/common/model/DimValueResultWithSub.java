// Stand-in for the host's HR base layer: the values of a dimension a user has permission on,
// each with its include-subordinates flag, or all.
package kd.hr.hbp.common.model;

import java.util.HashSet;
import java.util.Set;

public class DimValueResultWithSub {

    private boolean all;
    private Set<DimValueSubInfo> dimValues = new HashSet<>();

    public DimValueResultWithSub() {
    }

    public DimValueResultWithSub(boolean all) {
        this.all = all;
    }

    public boolean isAll() {
        return all;
    }

    public void setAll(boolean all) {
        this.all = all;
    }

    public Set<DimValueSubInfo> getDimValues() {
        return dimValues;
    }

    public void setDimValues(Set<DimValueSubInfo> dimValues) {
        this.dimValues = dimValues;
    }
}
