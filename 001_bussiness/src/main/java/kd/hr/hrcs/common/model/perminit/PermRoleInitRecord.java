/*
 * Collects, for one role-initialisation record id, the rows read from the five role sheets, the
 * roles found in error and the validation result. The five lists follow the same sheet order as
 * PermRoleInitValidateBO's per-sheet counts: role list, function, dimension, data range and field
 * permission. Every field starts null and each setter replaces its field whole, so the validation
 * result has to be set before saving reads it.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * The rows of one role-initialisation import (the five role sheets) for the record with this id.
 */
public class PermRoleInitRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    /**
     * Rows of the role basic-information sheet; each row's rowNum matches the Integer row keys of
     * PermRoleInitValidateBO's role messages.
     */
    private List<RoleInitModel> roleInitModelList;
    private List<FunctionItemInitModel> functionItemInitModelList;
    private List<DimInitModel> dimInitModelList;
    private List<DataRangeInitModel> dataRangeInitModelList;
    private List<FieldPermInitModel> fieldPermInitModelList;
    /**
     * A set, so a role met in error on several rows or sheets is held once; null until set.
     */
    private Set<String> errorRoleSet;
    private PermRoleInitValidateBO validateBO;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<RoleInitModel> getRoleInitModelList() {
        return roleInitModelList;
    }

    public void setRoleInitModelList(List<RoleInitModel> roleInitModelList) {
        this.roleInitModelList = roleInitModelList;
    }

    public List<FunctionItemInitModel> getFunctionItemInitModelList() {
        return functionItemInitModelList;
    }

    public void setFunctionItemInitModelList(List<FunctionItemInitModel> functionItemInitModelList) {
        this.functionItemInitModelList = functionItemInitModelList;
    }

    public List<DimInitModel> getDimInitModelList() {
        return dimInitModelList;
    }

    public void setDimInitModelList(List<DimInitModel> dimInitModelList) {
        this.dimInitModelList = dimInitModelList;
    }

    public List<DataRangeInitModel> getDataRangeInitModelList() {
        return dataRangeInitModelList;
    }

    public void setDataRangeInitModelList(List<DataRangeInitModel> dataRangeInitModelList) {
        this.dataRangeInitModelList = dataRangeInitModelList;
    }

    public List<FieldPermInitModel> getFieldPermInitModelList() {
        return fieldPermInitModelList;
    }

    public void setFieldPermInitModelList(List<FieldPermInitModel> fieldPermInitModelList) {
        this.fieldPermInitModelList = fieldPermInitModelList;
    }

    public Set<String> getErrorRoleSet() {
        return errorRoleSet;
    }

    public void setErrorRoleSet(Set<String> errorRoleSet) {
        this.errorRoleSet = errorRoleSet;
    }

    /** The result of validating this record (set by the validation, read when the record is saved). */
    public PermRoleInitValidateBO getValidateBO() {
        return validateBO;
    }

    public void setValidateBO(PermRoleInitValidateBO validateBO) {
        this.validateBO = validateBO;
    }
}
