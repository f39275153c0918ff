// Stand-in for the host platform: a condition built in a filter grid.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    public void addFilterRow(SimpleFilterRow row) {
        getFilterRow().add(row);
    }

    private boolean forList;

    /** Whether the condition also filters the list of the base data (not only its F7). */
    public boolean isForList() {
        return forList;
    }

    public void setForList(boolean forList) {
        this.forList = forList;
    }
}
