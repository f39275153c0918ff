/*
 * Describes one dimension column. The constructor fixes the id, number and name; dimType, the
 * classify fields and columnIndex are filled later through setters. equals and hashCode use only
 * dimId and otClassifyId, so one dimension can appear once per classify in a set or as a map key.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;
import java.util.Objects;

/**
 * A dimension column of the user role sheet of a record report: the dimension, its data source
 * (dimType), the org-team classify of an org-team dimension and the column it is written to. Equal
 * by dimension and classify.
 */
public class DimBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dimId;
    private String dimNumber;
    private String dimName;
    private String dimType;
    /**
     * Null for a dimension with no classify, so two beans with the same dimId and no classify are
     * equal.
     */
    private Long otClassifyId;
    private String otClassifyName;
    /**
     * A primitive, so it is 0 until setColumnIndex is called; it takes no part in equality.
     */
    private int columnIndex;

    public DimBean(Long dimId, String dimNumber, String dimName) {
        this.dimId = dimId;
        this.dimNumber = dimNumber;
        this.dimName = dimName;
    }

    public Long getDimId() {
        return dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public Long getOtClassifyId() {
        return otClassifyId;
    }

    /**
     * otClassifyId is part of hashCode, so changing it after the bean is in a HashSet or used as a
     * HashMap key leaves the bean in the wrong bucket.
     */
    public void setOtClassifyId(Long otClassifyId) {
        this.otClassifyId = otClassifyId;
    }

    public String getOtClassifyName() {
        return otClassifyName;
    }

    public void setOtClassifyName(String otClassifyName) {
        this.otClassifyName = otClassifyName;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public void setColumnIndex(int columnIndex) {
        this.columnIndex = columnIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares getClass rather than using instanceof, so an instance of a subclass never
        // equals a DimBean.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DimBean that = (DimBean) o;
        // Objects.equals treats two nulls as equal, so beans with a null dimId match when their
        // classifies also match.
        return Objects.equals(dimId, that.dimId) && Objects.equals(otClassifyId, that.otClassifyId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimId, otClassifyId);
    }
}
