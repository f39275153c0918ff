/*
 * NOT NULL rule: delegates to NullSchemaRuleParser.matchByIsNull with isNull false, so the result
 * is true only when every row reached at the last field has a non-empty value.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.rulehandler;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.service.perm.dyna.rulehandler.ISchemaRuleParser;

/**
 * not null判定规则
 */
public class NotNullSchemaRuleParser implements ISchemaRuleParser {

    @Override
    public boolean match(String param, DynamicObject operator, String value, List<Map<String, Object>> bizDataMap) {
        return NullSchemaRuleParser.matchByIsNull(param, operator, value, bizDataMap, false);
    }
}
