/*
 * A mutable bean for one dimension column of a role dimension row. DimInitModel keeps these in its
 * map keyed by dimension name.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;

/**
 * One dimension column of a role dimension row: the dimension, its column and whether it is ticked.
 */
public class DimInitCheckedBO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimName;
    /**
     * colNum and dimId are boxed and stay null until set. check is a primitive that stays false
     * until setCheck(true) is called.
     */
    private Integer colNum;
    private Long dimId;
    private boolean check;

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public Integer getColNum() {
        return colNum;
    }

    public void setColNum(Integer colNum) {
        this.colNum = colNum;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
