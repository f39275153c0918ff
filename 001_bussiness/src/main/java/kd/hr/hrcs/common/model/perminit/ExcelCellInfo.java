package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;

/**
 * One cell of a role template sheet as read from the workbook: its row and column (columns counted
 * without the leading error-reason column), header name or cell value, and the marks used when the
 * error report is written.
 */
public class ExcelCellInfo implements Serializable {

    /**
     * Fixed at 1, so adding or removing fields keeps the same id; an older serialized cell still
     * loads, and any new fields take their defaults.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A primitive int, so an unset row reads as 0, the same as a cell set to index 0.
     */
    private int rowIndex;
    private String name;
    private int colIndex;
    /**
     * Both marks default to false, so a new cell carries no marks until they are set.
     */
    private boolean hasErrorLine;
    private String value;
    private boolean red;

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getColIndex() {
        return colIndex;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    public boolean isHasErrorLine() {
        return hasErrorLine;
    }

    public void setHasErrorLine(boolean hasErrorLine) {
        this.hasErrorLine = hasErrorLine;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isRed() {
        return red;
    }

    public void setRed(boolean red) {
        this.red = red;
    }
}
