// Stand-in for the host platform: the field permissions of a user on an entity per org id
// (JSON bean).
package kd.bos.permission.api;

import java.util.HashMap;
import java.util.Map;

public class FieldControlRules {

    private Map<Long, FieldControlRule> rules = new HashMap<>();

    public Map<Long, FieldControlRule> getRules() {
        return rules;
    }

    public void setRules(Map<Long, FieldControlRule> rules) {
        this.rules = rules;
    }
}
