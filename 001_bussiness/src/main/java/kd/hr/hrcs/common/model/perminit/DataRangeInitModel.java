package kd.hr.hrcs.common.model.perminit;

import java.util.Map;

/**
 * A row of the role data-range sheet: the org range and, per "dimId" or "dimId#structId", the cell text.
 */
public class DataRangeInitModel extends DimAndDataRangeBaseModel {

    private static final long serialVersionUID = 1L;

    private String orgRange;
    /**
     * The key is the dimension id, or "dimId#structId" when a struct project applies, for example
     * "12#34". The value is the cell text.
     */
    private Map<String, String> structValueMap;

    public String getOrgRange() {
        return orgRange;
    }

    public void setOrgRange(String orgRange) {
        this.orgRange = orgRange;
    }

    public Map<String, String> getStructValueMap() {
        return structValueMap;
    }

    public void setStructValueMap(Map<String, String> structValueMap) {
        this.structValueMap = structValueMap;
    }
}
