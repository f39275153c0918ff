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

    /** A click on a hyperlink cell of the list; cancelled, the host does not open the row. */
    public void billListHyperLinkClick(kd.bos.form.events.HyperLinkClickArgs args) {
    }

    /** A double click on a list row; cancelled, the host does not open the row. */
    public void listRowDoubleClick(kd.bos.list.events.ListRowClickEvent evt) {
    }

    public void beforeCreateListColumns(kd.bos.form.events.BeforeCreateListColumnsArgs args) {
    }

    public void packageData(kd.bos.entity.datamodel.events.PackageDataEvent e) {
    }

    /** Before the list shows a bill form (a new row, or a row opened): the plug-in may change its parameter. */
    public void beforeShowBill(kd.bos.list.events.BeforeShowBillFormEvent e) {
    }
}
