package kd.hr.hrcs.common.model.perminit;

import java.util.Map;

/**
 * A row of the role dimension sheet: per dimension name, the dimension's column and tick.
 */
public class DimInitModel extends DimAndDataRangeBaseModel {

    private static final long serialVersionUID = 1L;

    /**
     * Keyed by dimension name, so two dimensions sharing a name keep only the last one put.
     */
    private Map<String, DimInitCheckedBO> dimCheckedMap;

    public Map<String, DimInitCheckedBO> getDimCheckedMap() {
        return dimCheckedMap;
    }

    public void setDimCheckedMap(Map<String, DimInitCheckedBO> dimCheckedMap) {
        this.dimCheckedMap = dimCheckedMap;
    }
}
