// Stand-in for the host platform: a grid in which the user builds a condition on the columns
// of an entity.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {

    private String entityNumber;
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private final FilterGridState filterGridState = new FilterGridState();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    /** Shows a condition in the grid, as the user would have entered it. */
    public void SetValue(FilterCondition condition) {
        filterGridState.filterCondition = condition;
        List<String> rows = new ArrayList<>();
        if (condition != null) {
            condition.getFilterRow().forEach(row -> rows.add(row.getFieldName() + " " + row.getCompareType() + " "
                    + (row.getValue() == null ? "[]" : row.getValue().stream().map(v -> String.valueOf(v.getValue())).collect(java.util.stream.Collectors.toList()))));
        }
        kd.bos.host.Host.show("filter " + getKey() + " " + rows);
    }

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    public static class FilterGridState {

        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }

    private final List<kd.bos.form.field.events.BeforeFilterF7SelectListener> beforeFilterF7SelectListeners = new java.util.ArrayList<>();
    private List<String> filterFieldKeys;

    /** Hears a base-data field of a condition row opening its selection list. */
    public void addBeforeF7SelectListener(kd.bos.form.field.events.BeforeFilterF7SelectListener listener) {
        beforeFilterF7SelectListeners.add(listener);
    }

    /** The entity fields the grid offers for conditions (all when none are given). */
    public void setFilterFieldKeys(List<String> filterFieldKeys) {
        this.filterFieldKeys = filterFieldKeys;
    }

    public List<String> getFilterFieldKeys() {
        return filterFieldKeys;
    }

    private List<Map<String, Object>> fieldColumns;

    /** The fields of the form a condition row may compare with. */
    public List<Map<String, Object>> getFieldColumns() {
        return fieldColumns;
    }

    public void setFieldColumns(List<Map<String, Object>> fieldColumns) {
        this.fieldColumns = fieldColumns;
    }
}
