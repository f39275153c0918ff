/*
 * A plain serializable bean for one dimension inside a DimGrpModel, where every field is set
 * through its setter and none is checked.
 */
package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;
import java.util.Map;

/**
 * A dimension of a role's dimension group: whether it is unlimited ("1") and the values chosen,
 * value id → value (id, name, structProject...).
 */
public class DimModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimId;
    private String dimNumber;
    /**
     * This is a text flag, not a boolean, and the class never compares it, so callers decide what
     * a value other than "1" means.
     */
    private String limit;
    /**
     * The outer key is the value id, and the inner map holds that value's properties as Object
     * under string keys, so readers must cast what they take out.
     */
    private Map<String, Map<String, Object>> dimValues;

    public String getDimId() {
        return dimId;
    }

    public void setDimId(String dimId) {
        this.dimId = dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getLimit() {
        return limit;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public Map<String, Map<String, Object>> getDimValues() {
        return dimValues;
    }

    public void setDimValues(Map<String, Map<String, Object>> dimValues) {
        this.dimValues = dimValues;
    }

    @Override
    public String toString() {
        // The maps print through their own toString, so the nested value maps appear in full.
        return "DimModel{dimId=" + dimId + ", dimNumber=" + dimNumber + ", limit=" + limit + ", dimValues=" + dimValues + "}";
    }
}
