// Stand-in for the host's HR base layer: an operator of dynamic authorization rules, matching a
// business field (a path through entries) against the rule value.
package kd.hr.hbp.business.service.perm.dyna.rulehandler;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface ISchemaRuleParser {

    boolean match(String param, DynamicObject paramDyn, String value, List<Map<String, Object>> bizDataMap);
}
