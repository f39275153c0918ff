package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;
import java.util.List;

/**
 * A buffered data row of a role error report: its row number and its cells.
 */
public class RowData implements Serializable {

    /**
     * The serial version is fixed because rows are Serializable. Changing it makes rows serialized
     * before the change unreadable.
     */
    private static final long serialVersionUID = 1L;

    private List<ExcelCellInfo> colList;
    private int rowNum;

    public List<ExcelCellInfo> getColList() {
        return colList;
    }

    public void setColList(List<ExcelCellInfo> colList) {
        this.colList = colList;
    }

    public int getRowNum() {
        return rowNum;
    }

    public void setRowNum(int rowNum) {
        this.rowNum = rowNum;
    }
}
