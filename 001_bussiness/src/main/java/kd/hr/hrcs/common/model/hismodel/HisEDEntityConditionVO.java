/*
 * A mutable bean that holds one join condition as four strings, each null until its setter runs.
 * HisEDEntityRelVO keeps a list of these.
 */
package kd.hr.hrcs.common.model.hismodel;

/**
 * 依赖实体关系的一个关联条件：左实体字段 比较符 右实体字段。
 */
public class HisEDEntityConditionVO {

    private String conditionId;
    private String leftProp;
    private String rightProp;
    /**
     * The operator is stored as plain text, and this bean does not check its value.
     */
    private String compareType;

    public String getConditionId() {
        return conditionId;
    }

    public void setConditionId(String conditionId) {
        this.conditionId = conditionId;
    }

    public String getLeftProp() {
        return leftProp;
    }

    public void setLeftProp(String leftProp) {
        this.leftProp = leftProp;
    }

    public String getRightProp() {
        return rightProp;
    }

    public void setRightProp(String rightProp) {
        this.rightProp = rightProp;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }
}
