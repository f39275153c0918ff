// Stand-in for the host's HR import/export layer: the template check of an uploaded workbook: per entity, the column
// keys that are not checked against the entity's fields.
package kd.hr.impt.common.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeforeTemplateValidateEventArgs {

    private Map<String, List<String>> ignoreValidateMap = new HashMap<>();

    public Map<String, List<String>> getIgnoreValidateMap() {
        return ignoreValidateMap;
    }

    public void setIgnoreValidateMap(Map<String, List<String>> ignoreValidateMap) {
        this.ignoreValidateMap = ignoreValidateMap;
    }
}
