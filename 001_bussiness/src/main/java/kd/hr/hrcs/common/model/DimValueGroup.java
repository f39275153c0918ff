package kd.hr.hrcs.common.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * One dimension group of a role: the values granted per dimension id.
 */
public class DimValueGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Keyed by dimension id, with several values allowed per dimension; null until set.
     */
    private Map<Long, List<DimValue>> dimValuesMap;

    public Map<Long, List<DimValue>> getDimValuesMap() {
        return dimValuesMap;
    }

    public void setDimValuesMap(Map<Long, List<DimValue>> dimValuesMap) {
        this.dimValuesMap = dimValuesMap;
    }
}
