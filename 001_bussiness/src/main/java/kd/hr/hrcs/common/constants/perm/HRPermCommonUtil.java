package kd.hr.hrcs.common.constants.perm;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;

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
        // Columns whose entryEntity is missing or names anything else are removed, so the list
        // must be modifiable.
        filterColumns.removeIf(column -> !entityType.getName().equals(column.get("entryEntity")));
    }

    /**
     * left AND right, as a new filter (the arguments are not changed); null is no condition, so the other side is
     * returned, and null when both are null.
     */
    public static QFilter qFilterAnd(QFilter left, QFilter right) {
        if (left == null || right == null) {
            // The non-null side is returned as is, not copied.
            return left == null ? right : left;
        }
        // Working on copies leaves both arguments unchanged by the combination.
        return left.copy().and(right.copy());
    }

    /**
     * left OR right, as a new filter (the arguments are not changed); null is the start of a fold, so the other side
     * is returned, and null when both are null.
     */
    public static QFilter qFilterOr(QFilter left, QFilter right) {
        if (left == null || right == null) {
            return left == null ? right : left;
        }
        return left.copy().or(right.copy());
    }

    /** The non-null filters of the list, as an array. */
    public static QFilter[] listToQFilters(List<QFilter> qFilters) {
        // Null entries are dropped, so a list of only nulls gives an empty array.
        return qFilters.stream().filter(Objects::nonNull).toArray(QFilter[]::new);
    }

    /**
     * Builds the QFilter of a filter grid condition (FilterCondition JSON) on the entity; null when the condition
     * is empty.
     */
    public static QFilter getQFilterFromFilterCondition(String entityNumber, String filterConditionJson) {
        FilterCondition condition = SerializationUtils.fromJsonString(filterConditionJson, FilterCondition.class);
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), condition);
        // getQFilter reads what buildFilter made, so buildFilter must run first.
        builder.buildFilter();
        return builder.getQFilter();
    }
}
