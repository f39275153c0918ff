// Stand-in for the host platform: one condition of a complex-object join: left field, operator, right field or value.
package kd.hr.hbp.common.model.complexobj;

import java.io.Serializable;

public class HRComplexObjConditionRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private String leftField;
    private String right;
    private boolean rightFieldItem;
    private String compareOp;
    private String logicOp;

    public HRComplexObjConditionRow() {
    }

    public HRComplexObjConditionRow(String leftField, String right) {
        this.leftField = leftField;
        this.right = right;
    }

    public String getLeftField() {
        return leftField;
    }

    public void setLeftField(String leftField) {
        this.leftField = leftField;
    }

    public String getRight() {
        return right;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public boolean getRightFieldItem() {
        return rightFieldItem;
    }

    public void setRightFieldItem(boolean rightFieldItem) {
        this.rightFieldItem = rightFieldItem;
    }

    public String getCompareOp() {
        return compareOp;
    }

    public void setCompareOp(String compareOp) {
        this.compareOp = compareOp;
    }

    public String getLogicOp() {
        return logicOp;
    }

    public void setLogicOp(String logicOp) {
        this.logicOp = logicOp;
    }

}
