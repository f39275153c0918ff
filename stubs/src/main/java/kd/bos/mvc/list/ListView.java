// Host stand-in: an open list of an entity's rows. Its plug-ins are the entity's list plug-ins;
// every one of them hears the toolbar's item clicks. Operations act on the selected rows; a lookup
// list returns the rows picked to the form that opened it.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.host.Queries;
import kd.bos.host.Rows;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {

    /** The rows of a page. */
    private static final int PAGE_SIZE = 20;

    private final List<Object> selected = new ArrayList<>();
    private ListDataProvider provider;

    public ListView(ListShowParameter showParameter, FormView parent) {
        super(showParameter, parent);
        BillList billList = new BillList();
        billList.setBillFormId(meta.getNumber());
        billList.setKey("billlistap");
        createControlIndex(List.of(billList));
    }

    @Override
    protected List<String> pluginClasses() {
        return meta.getList("listPlugins");
    }

    @Override
    protected void loadData() {
        model.createNewData();
        EventObject e = new EventObject(this);
        each(p -> p.afterCreateNewData(e));
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        each(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListDataProvider(args);
            }
        });
        provider = args.getListDataProvider();
    }

    @Override
    protected void fireItemClick(ItemClickEvent evt) {
        each(p -> p.itemClick(evt));
        ((Toolbar) evt.getSource()).fireItemClick(evt);
    }

    /** The rows the list shows: the entity's rows that pass the list's filters, or the first page of a plug-in's provider. */
    public List<DynamicObject> getRows() {
        List<QFilter> filters = ((ListShowParameter) showParameter).getListFilterParameter().getQFilters();
        if (provider == null) {
            SetFilterEvent e = new SetFilterEvent(this, new ArrayList<>(filters));
            each(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).setFilter(e);
                }
            });
            List<DynamicObject> rows = Store.query(meta.getNumber(), e.getQFilters().toArray(new QFilter[0]));
            if (e.getOrderBy() != null) {
                Queries.sort(rows, e.getOrderBy());
            }
            return rows;
        }
        provider.setList(meta.getNumber(), new ArrayList<>(filters));
        return new ArrayList<>(provider.getData(0, PAGE_SIZE));
    }

    /** The user selects rows by id. */
    public void select(List<Object> ids) {
        selected.clear();
        ids.forEach(id -> selected.add(Values.pk(meta.getEntityType(), id)));
        if (((ListShowParameter) showParameter).isLookUp()) {
            returnDataToParent(new ListSelectedRowCollection(selected));
        }
    }

    public List<Object> getSelectedIds() {
        return selected;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return new ListSelectedRowCollection(selected);
    }

    @Override
    public void clearSelection() {
        selected.clear();
    }

    @Override
    public void refresh() {
        show("list refreshed");
    }

    @Override
    protected void execute(FormOperate operate, OperationResult result) {
        String type = operate.getType();
        if (!"enable".equals(type) && !"disable".equals(type) && !"delete".equals(type)) {
            return;
        }
        if ("delete".equals(type)) {
            Store.delete(meta.getNumber(), selected);
        } else {
            for (Object id : selected) {
                DynamicObject row = Store.load(meta.getNumber(), id);
                row.set("enable", "enable".equals(type) ? "1" : "0");
                Store.save(row);
            }
        }
        result.getSuccessPkIds().addAll(selected);
        show("list refreshed");
    }

    @Override
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        List<DynamicObject> rows = getRows();
        lines.add("list " + meta.getNumber() + ", selected " + selected + (provider == null ? "" : ", count " + provider.getQueryResult().getDataCount()) + ":");
        rows.forEach(row -> lines.add("  " + Rows.print(row)));
        return lines;
    }

    /**
     * The user clicks a hyperlink cell of a row of the list (row index on the page): the list
     * plug-ins hear it; unless one cancels, the row is opened.
     */
    @Override
    public void hyperLinkClick(String fieldName, int row) {
        Object pk = getRows().get(row).getPkValue();
        kd.bos.form.events.HyperLinkClickArgs args = new kd.bos.form.events.HyperLinkClickArgs(
                new kd.bos.form.events.BillListHyperLinkClickEvent(this, fieldName, row, new kd.bos.entity.datamodel.ListSelectedRow(pk)));
        each(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        });
        if (!args.isCancel()) {
            show("opens row " + pk + " of " + meta.getNumber());
        }
    }

    /** A list gives a toolbar item click to its plug-ins first; one may cancel it. */
    @Override
    public void itemClick(String itemKey) {
        kd.bos.form.control.events.BeforeItemClickEvent before = new kd.bos.form.control.events.BeforeItemClickEvent(this, itemKey, "");
        each(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            show("item " + itemKey + " cancelled");
            return;
        }
        super.itemClick(itemKey);
    }
}
