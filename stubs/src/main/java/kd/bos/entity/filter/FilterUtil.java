// Stand-in for the host platform: filter helpers.
package kd.bos.entity.filter;

import java.util.List;
import java.util.stream.Collectors;

public class FilterUtil {

    private FilterUtil() {
    }

    public static List<CompareTypeDto> getCompareTypeDtos(List<CompareType> compareTypes) {
        return compareTypes.stream().map(t -> new CompareTypeDto(t.getId(), t.getName(), false)).collect(Collectors.toList());
    }
}
