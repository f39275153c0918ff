package kd.hr.hrcs.common.constants.perm;

import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;

/**
 * 权限通用工具
 */
public class HRPermCommonUtil {

    private HRPermCommonUtil() {
    }

    /**
     * Removes, in place, the filter columns that do not belong to the entity's header: columns of
     * entry fields (their "entryEntity" is an entry, not the entity).
     */
    public static void removeExtraColumn(List<Map<String, Object>> filterColumns, MainEntityType entityType) {
        filterColumns.removeIf(column -> !entityType.getName().equals(column.get("entryEntity")));
    }
}
