/*
 * Collects, for one import record id, the checked rows of the four user sheets: user roles, data
 * rules, base-data data rules and field permissions. Each list is set whole and starts null, so a
 * reader has to tell a sheet that was never set from one that was set empty.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;
import java.util.List;

/**
 * The checked rows of one user-permission import (the four user sheets) for the record with this id.
 */
public class PermInitRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Id of the import record these rows belong to; a boxed Long that is null until set.
     */
    private Long id;
    /**
     * Role rows are checked first, because RecordCheckInfo carries what their check leaves for the
     * other three sheets.
     */
    private List<ImportUserDimModel> userDimModelList;
    private List<ImportUserDataRuleModel> userDataRuleModelList;
    private List<ImportUserBdDataRuleModel> userBdDataRuleModelList;
    private List<ImportUserFieldModel> userFieldModelList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<ImportUserDimModel> getUserDimModelList() {
        return userDimModelList;
    }

    public void setUserDimModelList(List<ImportUserDimModel> userDimModelList) {
        this.userDimModelList = userDimModelList;
    }

    public List<ImportUserDataRuleModel> getUserDataRuleModelList() {
        return userDataRuleModelList;
    }

    public void setUserDataRuleModelList(List<ImportUserDataRuleModel> userDataRuleModelList) {
        this.userDataRuleModelList = userDataRuleModelList;
    }

    public List<ImportUserBdDataRuleModel> getUserBdDataRuleModelList() {
        return userBdDataRuleModelList;
    }

    public void setUserBdDataRuleModelList(List<ImportUserBdDataRuleModel> userBdDataRuleModelList) {
        this.userBdDataRuleModelList = userBdDataRuleModelList;
    }

    public List<ImportUserFieldModel> getUserFieldModelList() {
        return userFieldModelList;
    }

    public void setUserFieldModelList(List<ImportUserFieldModel> userFieldModelList) {
        this.userFieldModelList = userFieldModelList;
    }
}
