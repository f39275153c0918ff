/*
 * NOT IN rule: delegates to InSchemaRuleParser.matchByIsIn with isIn false, so the result is true
 * only when no row holds any of the comma-separated rule values.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.rulehandler;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.service.perm.dyna.rulehandler.ISchemaRuleParser;

/**
 * not in判定规则
 */
public class NotInSchemaRuleParser implements ISchemaRuleParser {

    @Override
    public boolean match(String param, DynamicObject operator, String value, List<Map<String, Object>> bizDataMap) {
        return InSchemaRuleParser.matchByIsIn(param, operator, value, bizDataMap, false);
    }
}
