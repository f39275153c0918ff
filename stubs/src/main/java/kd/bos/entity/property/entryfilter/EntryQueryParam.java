// Stand-in for the host platform: the filters and sorts the user set on an entry grid, kept in the
// page cache as "entryQueryParam.<entry>" when the model filters and sorts entries on the server.
package kd.bos.entity.property.entryfilter;

import java.util.ArrayList;
import java.util.List;

public class EntryQueryParam {

    private List<EntryFilterItemInfo> filterItems = new ArrayList<>();
    /** The sorted columns, each "field asc" or "field desc". */
    private List<String> sortItems = new ArrayList<>();

    public List<EntryFilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public void setFilterItems(List<EntryFilterItemInfo> filterItems) {
        this.filterItems = filterItems;
    }

    public List<String> getSortItems() {
        return sortItems;
    }

    public void setSortItems(List<String> sortItems) {
        this.sortItems = sortItems;
    }

    public boolean needFilterAndSort() {
        return !filterItems.isEmpty() || !sortItems.isEmpty();
    }
}
