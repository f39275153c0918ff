// Stand-in for the host's HR base layer: the extension point that narrows what a rule parameter
// of a dynamic authorization scheme offers, per parameter number.
package kd.hr.hbp.business.extpoint.permission.role;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public interface ISchemeParamRuleCustomFilterPlugin {

    /** Filters of the selection list of base data and org parameters. */
    Map<String, QFilter> addParamRuleF7ValueCustomFilters();

    /** The enum values allowed for enum parameters. */
    Map<String, List<String>> addParamRuleEnumValueCustomFilters();
}
