// Stand-in for the host platform: the filters a list's controls set, the fast filters by field
// ("name", "number" ...): the values the user searched for.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {

    private final Map<String, List<Object>> fastFilters = new HashMap<>();

    /** The values of the field's fast filter (a list the caller may change). */
    public List<Object> getFastFilter(String fieldName) {
        return fastFilters.computeIfAbsent(fieldName, key -> new ArrayList<>());
    }
}
