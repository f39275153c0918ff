/*
 * Holds one row of the role function sheet: cloud, app and entity, each by number and name, the
 * item's name, buCaFuncName, and one entry per role column telling whether the item is ticked.
 * Every field starts unset, and the setters store what they are given without checks.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;
import java.util.Map;
import org.apache.commons.lang3.tuple.Pair;

/**
 * A row of the role function sheet: a permission item of an entity and, per role number, the column
 * of the role and whether the item is ticked.
 */
public class FunctionItemInitModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The row this item came from; PermRoleInitValidateBO keeps function item messages per row and
     * then per column, both as Integers.
     */
    private int rowNum;
    private String cloudNum;
    private String cloudName;
    private String appNum;
    private String appName;
    private String entityNum;
    private String entityName;
    private String name;
    private String buCaFuncName;
    /**
     * Keyed by role number. The Pair's left is the role's column and its right is whether that
     * cell is ticked, so role R01 in column 9 with a tick reads as R01 → (9, true). The column has
     * the same type as the inner key of the function item messages, and the map is null until set.
     */
    private Map<String, Pair<Integer, Boolean>> roleCheckedMap;

    public int getRowNum() {
        return rowNum;
    }

    public void setRowNum(int rowNum) {
        this.rowNum = rowNum;
    }

    public String getCloudNum() {
        return cloudNum;
    }

    public void setCloudNum(String cloudNum) {
        this.cloudNum = cloudNum;
    }

    public String getCloudName() {
        return cloudName;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBuCaFuncName() {
        return buCaFuncName;
    }

    public void setBuCaFuncName(String buCaFuncName) {
        this.buCaFuncName = buCaFuncName;
    }

    public Map<String, Pair<Integer, Boolean>> getRoleCheckedMap() {
        return roleCheckedMap;
    }

    public void setRoleCheckedMap(Map<String, Pair<Integer, Boolean>> roleCheckedMap) {
        this.roleCheckedMap = roleCheckedMap;
    }
}
