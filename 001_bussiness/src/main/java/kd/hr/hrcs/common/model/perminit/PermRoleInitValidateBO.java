/*
 * Gathers every message and count from validating a role-initialisation import, one part per
 * sheet. All six fields start filled, as empty maps and fresh per-sheet result objects, so
 * checkers can add through the getters without null checks. A setter replaces its part whole.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Result of validating a role-initialisation import. errorRoleNumList holds the number of roles in
 * error per sheet (role list, function, dimension, data range, field permission); the maps hold the
 * messages per row (function items per row and column).
 */
public class PermRoleInitValidateBO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The capacity of 5 is only a size hint and the list starts empty, so get(0) on a fresh object
     * throws. Counts line up with the sheets only if they are added in sheet order, role list
     * first.
     */
    private List<Integer> errorRoleNumList = new ArrayList<>(5);
    private Map<Integer, String> roleErrMsgMap = new HashMap<>(16);
    /**
     * The outer key is the row and the inner key is the column, so a message for row 12, column 9
     * sits at get(12).get(9). A row's inner map has to be created before its first message is
     * added.
     */
    private Map<Integer, Map<Integer, String>> functionItemErrMsgMap = new HashMap<>(16);
    private DimInitValidateBO dimErrMsgBO = new DimInitValidateBO();
    private DataRangeInitValidateBO dataRangeInitValidateBO = new DataRangeInitValidateBO();
    private FieldPermInitValidateBO fieldPermInitValidateBO = new FieldPermInitValidateBO();

    public List<Integer> getErrorRoleNumList() {
        return errorRoleNumList;
    }

    public void setErrorRoleNumList(List<Integer> errorRoleNumList) {
        this.errorRoleNumList = errorRoleNumList;
    }

    public Map<Integer, String> getRoleErrMsgMap() {
        return roleErrMsgMap;
    }

    public void setRoleErrMsgMap(Map<Integer, String> roleErrMsgMap) {
        this.roleErrMsgMap = roleErrMsgMap;
    }

    public Map<Integer, Map<Integer, String>> getFunctionItemErrMsgMap() {
        return functionItemErrMsgMap;
    }

    public void setFunctionItemErrMsgMap(Map<Integer, Map<Integer, String>> functionItemErrMsgMap) {
        this.functionItemErrMsgMap = functionItemErrMsgMap;
    }

    public DimInitValidateBO getDimErrMsgBO() {
        return dimErrMsgBO;
    }

    public void setDimErrMsgBO(DimInitValidateBO dimErrMsgBO) {
        this.dimErrMsgBO = dimErrMsgBO;
    }

    public DataRangeInitValidateBO getDataRangeInitValidateBO() {
        return dataRangeInitValidateBO;
    }

    public void setDataRangeInitValidateBO(DataRangeInitValidateBO dataRangeInitValidateBO) {
        this.dataRangeInitValidateBO = dataRangeInitValidateBO;
    }

    public FieldPermInitValidateBO getFieldPermInitValidateBO() {
        return fieldPermInitValidateBO;
    }

    public void setFieldPermInitValidateBO(FieldPermInitValidateBO fieldPermInitValidateBO) {
        this.fieldPermInitValidateBO = fieldPermInitValidateBO;
    }
}
