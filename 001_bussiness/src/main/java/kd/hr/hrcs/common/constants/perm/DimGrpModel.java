/*
 * A serializable bean for one dimension group, holding an id and its DimModel entries in a
 * TreeMap, so iteration and toString list the dimensions sorted by key.
 */
package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;
import java.util.TreeMap;

/** A dimension group of a role's data permission: its dimensions by dimension number. */
public class DimGrpModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String groupId;
    /**
     * TreeMap keeps the keys in natural String order, and the field stays null until the setter
     * runs.
     */
    private TreeMap<String, DimModel> dimMap;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public TreeMap<String, DimModel> getDimMap() {
        return dimMap;
    }

    public void setDimMap(TreeMap<String, DimModel> dimMap) {
        this.dimMap = dimMap;
    }

    @Override
    public String toString() {
        return "DimGrpModel{groupId=" + groupId + ", dimMap=" + dimMap + "}";
    }
}
