/*
 * A mutable bean for one dependent-entity relation: the number and name of the left and right
 * entities as strings, plus a list of HisEDEntityConditionVO conditions.
 */
package kd.hr.hrcs.common.model.hismodel;

import java.util.ArrayList;
import java.util.List;

/**
 * 依赖实体关系（JSON）：左、右实体与关联条件。
 */
public class HisEDEntityRelVO {

    private String leftEntityNum;
    private String leftEntityName;
    private String rightEntityNum;
    private String rightEntityName;
    /**
     * Starts as an empty ArrayList, so a new instance never yields null. setConditionList can
     * later replace it with null.
     */
    private List<HisEDEntityConditionVO> conditionList = new ArrayList<>();

    public String getLeftEntityNum() {
        return leftEntityNum;
    }

    public void setLeftEntityNum(String leftEntityNum) {
        this.leftEntityNum = leftEntityNum;
    }

    public String getLeftEntityName() {
        return leftEntityName;
    }

    public void setLeftEntityName(String leftEntityName) {
        this.leftEntityName = leftEntityName;
    }

    public String getRightEntityNum() {
        return rightEntityNum;
    }

    public void setRightEntityNum(String rightEntityNum) {
        this.rightEntityNum = rightEntityNum;
    }

    public String getRightEntityName() {
        return rightEntityName;
    }

    public void setRightEntityName(String rightEntityName) {
        this.rightEntityName = rightEntityName;
    }

    /** 没有条件时为空列表。 */
    public List<HisEDEntityConditionVO> getConditionList() {
        // When the field is null, each call returns a new list that is not stored, so adding to it
        // changes nothing here. Otherwise it returns the held list itself, and changes to that
        // list show up in this object.
        return conditionList == null ? new ArrayList<>() : conditionList;
    }

    /**
     * Stores the given list by reference without copying it, and accepts null.
     */
    public void setConditionList(List<HisEDEntityConditionVO> conditionList) {
        this.conditionList = conditionList;
    }
}
