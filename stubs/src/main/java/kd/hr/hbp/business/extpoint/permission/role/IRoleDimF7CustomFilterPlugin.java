// Stand-in for the host's HR base layer: the extension point of a role's data-permission
// dimensions: filters of a dimension's selection list and the state of its "not limited" checkbox.
package kd.hr.hbp.business.extpoint.permission.role;

import java.util.List;

import kd.bos.orm.query.QFilter;

public interface IRoleDimF7CustomFilterPlugin {

    /** Filters added to the selection list of a dimension's values under a business function. */
    default List<QFilter> addDimF7CustomFilters(String hrBuCaFunc, String dimId) {
        return null;
    }

    /** Whether the dimension's "not limited" checkbox may be changed; false disables it. */
    default Boolean enableNotLimitCheckBox(String hrBuCaFunc, String dimId, Boolean enable) {
        return enable;
    }
}
