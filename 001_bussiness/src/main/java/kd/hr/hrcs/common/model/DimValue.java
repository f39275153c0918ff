/*
 * A mutable value object for one granted dimension value, built through one of four constructors
 * and then the setters. equals and hashCode cover all eight fields, so two values that differ only
 * in a flag are distinct entries in a set or map. No constructor sets valType or dynaCondId, so
 * those two stay null until their setters are called.
 */
package kd.hr.hrcs.common.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * One value of a permission dimension granted to a role or a user role relation.
 * valType "1" is a fixed value (dimVal), "2" a dynamic condition (dynaCondId).
 */
public class DimValue implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to false, and the one-argument constructor sets only this field, leaving dimVal
     * null and every other flag false.
     */
    private boolean all;
    private String dimVal;
    private boolean containsSub;
    private boolean adminContainsSub;
    private Long structProjectId;
    /**
     * A flag of its own that is stored as given, not worked out from whether dimVal is null or
     * blank.
     */
    private boolean empty;
    private String valType;
    /**
     * Goes with valType "2", and the class keeps the two fields separately without linking them.
     */
    private Long dynaCondId;

    public DimValue() {
    }

    public DimValue(boolean all) {
        this.all = all;
    }

    public DimValue(boolean all, String dimVal, boolean containsSub, boolean empty) {
        this.all = all;
        this.dimVal = dimVal;
        this.containsSub = containsSub;
        this.empty = empty;
    }

    /**
     * Calls the four-argument constructor first, then adds the admin-org sub flag and the struct
     * project id.
     */
    public DimValue(boolean all, String dimVal, boolean containsSub, boolean adminContainsSub, Long structProjectId,
            boolean empty) {
        this(all, dimVal, containsSub, empty);
        this.adminContainsSub = adminContainsSub;
        this.structProjectId = structProjectId;
    }

    public boolean isAll() {
        return all;
    }

    public void setAll(boolean all) {
        this.all = all;
    }

    public String getDimVal() {
        return dimVal;
    }

    public void setDimVal(String dimVal) {
        this.dimVal = dimVal;
    }

    public boolean isContainsSub() {
        return containsSub;
    }

    public void setContainsSub(boolean containsSub) {
        this.containsSub = containsSub;
    }

    public boolean isAdminContainsSub() {
        return adminContainsSub;
    }

    public void setAdminContainsSub(boolean adminContainsSub) {
        this.adminContainsSub = adminContainsSub;
    }

    public Long getStructProjectId() {
        return structProjectId;
    }

    public void setStructProjectId(Long structProjectId) {
        this.structProjectId = structProjectId;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public String getValType() {
        return valType;
    }

    public void setValType(String valType) {
        this.valType = valType;
    }

    public Long getDynaCondId() {
        return dynaCondId;
    }

    public void setDynaCondId(Long dynaCondId) {
        this.dynaCondId = dynaCondId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DimValue)) {
            return false;
        }
        DimValue other = (DimValue) o;
        // The String and Long fields go through Objects.equals, so null matches null. For example,
        // two values with dimVal "100" that differ only in containsSub, true against false, are
        // not equal.
        return all == other.all && containsSub == other.containsSub && adminContainsSub == other.adminContainsSub
                && empty == other.empty && Objects.equals(dimVal, other.dimVal)
                && Objects.equals(structProjectId, other.structProjectId) && Objects.equals(valType, other.valType)
                && Objects.equals(dynaCondId, other.dynaCondId);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so equal values share a hash. Calling
        // a setter after the value is placed in a HashSet or used as a HashMap key changes its
        // hash, and lookups then miss it.
        return Objects.hash(all, dimVal, containsSub, adminContainsSub, structProjectId, empty, valType, dynaCondId);
    }

    @Override
    public String toString() {
        return "DimValue{all=" + all + ", dimVal=" + dimVal + ", containsSub=" + containsSub + ", adminContainsSub="
                + adminContainsSub + ", structProjectId=" + structProjectId + ", empty=" + empty + ", valType="
                + valType + ", dynaCondId=" + dynaCondId + "}";
    }
}
