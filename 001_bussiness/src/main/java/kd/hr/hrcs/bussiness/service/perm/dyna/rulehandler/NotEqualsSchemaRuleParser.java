/*
 * Not-equals rule: delegates to EqualsSchemaRuleParser.matchByIsEquals with isEquals false, so the
 * result is true only when no visited row equals the rule value.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.rulehandler;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.service.perm.dyna.rulehandler.ISchemaRuleParser;

/**
 * 不等于，判定规则
 */
public class NotEqualsSchemaRuleParser implements ISchemaRuleParser {

    @Override
    public boolean match(String param, DynamicObject operator, String value, List<Map<String, Object>> bizDataMap) {
        return EqualsSchemaRuleParser.matchByIsEquals(param, operator, value, bizDataMap, false);
    }
}
