// Stand-in for the host platform: the base of list plug-ins.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    /** Before the list takes its rows: a plug-in may give it its own data provider. */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    /** The user searched with the list's filter panel. */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    /** Before the list queries its rows: a plug-in may add filters and set their order. */
    public void setFilter(SetFilterEvent e) {
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    /** A hyperlink cell of the list is clicked; cancel to keep the list from opening the row. */
    public void billListHyperLinkClick(kd.bos.form.events.HyperLinkClickArgs args) {
    }
}
