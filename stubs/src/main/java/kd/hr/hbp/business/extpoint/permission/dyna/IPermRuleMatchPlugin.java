// Stand-in for the host's HR base layer: the extension point that matches dynamic permission
// rules against business data; results per rule id, then per business data id.
package kd.hr.hbp.business.extpoint.permission.dyna;

import java.util.Map;

public interface IPermRuleMatchPlugin {

    Map<Long, Map<Long, RuleMatchResponseBO>> matchRule(RuleMatchBO ruleMatchBO);
}
