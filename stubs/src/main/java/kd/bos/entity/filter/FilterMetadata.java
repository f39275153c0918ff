// Stand-in for the host platform: the compare types by group: 0 equality, 1 text, 2 empty,
// 3 lists, 4 ordering.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterMetadata {

    private static final FilterMetadata INSTANCE = new FilterMetadata();
    private static final String[][][] GROUPS = {
        {{"=", "等于"}, {"<>", "不等于"}},
        {{"like", "包含"}, {"not like", "不包含"}},
        {{"is null", "为空"}, {"is not null", "不为空"}},
        {{"in", "在列表中"}, {"not in", "不在列表中"}},
        {{">", "大于"}, {">=", "大于或等于"}, {"<", "小于"}, {"<=", "小于或等于"}}};

    public static FilterMetadata get() {
        return INSTANCE;
    }

    /** The compare types of the groups given as "0,1,...". */
    public List<CompareType> getCompareTypes(String groupIds) {
        List<CompareType> types = new ArrayList<>();
        for (String group : groupIds.split(",")) {
            for (String[] type : GROUPS[Integer.parseInt(group.trim())]) {
                types.add(new CompareType(type[0], type[1]));
            }
        }
        return types;
    }
}
