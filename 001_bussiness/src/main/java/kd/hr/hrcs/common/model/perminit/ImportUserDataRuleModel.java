/*
 * Adds to the shared user-sheet row the permission items a data rule applies to and the rule's id.
 */
package kd.hr.hrcs.common.model.perminit;

import java.util.List;

/**
 * A checked row of the user data-rule sheet.
 */
public class ImportUserDataRuleModel extends ImportUserEntityRowModel {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set, so to a reader an empty list and a missing one are different states.
     */
    private List<String> permItemList;
    private Long dataRuleId;

    public List<String> getPermItemList() {
        return permItemList;
    }

    public void setPermItemList(List<String> permItemList) {
        this.permItemList = permItemList;
    }

    public Long getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(Long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }
}
