// Stand-in for the host's HR base layer: what dynamic permission rules are matched on: the rule
// conditions (JSON) per rule id, the data source row, and the business data per data id.
package kd.hr.hbp.business.extpoint.permission.dyna;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class RuleMatchBO {

    private Map<Long, String> conditionMap;
    private DynamicObject dataSource;
    private Map<Long, List<Map<String, Object>>> bizDataMap;

    public RuleMatchBO(Map<Long, String> conditionMap, DynamicObject dataSource, Map<Long, List<Map<String, Object>>> bizDataMap) {
        this.conditionMap = conditionMap;
        this.dataSource = dataSource;
        this.bizDataMap = bizDataMap;
    }

    public Map<Long, String> getConditionMap() {
        return conditionMap;
    }

    public DynamicObject getDataSource() {
        return dataSource;
    }

    public Map<Long, List<Map<String, Object>>> getBizDataMap() {
        return bizDataMap;
    }
}
