// Host stand-in: an open list of an entity's rows. Its plug-ins are the entity's list plug-ins;
// every one of them hears the toolbar's item clicks. Operations act on the selected rows; a lookup
// list returns the rows picked to the form that opened it.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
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
        reloadDataProvider();
        createColumns();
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
            SetFilterEvent e = setFilter(filters);
            List<DynamicObject> rows = Store.query(meta.getNumber(), e.getQFilters().toArray(new QFilter[0]));
            if (e.getOrderBy() != null) {
                Queries.sort(rows, e.getOrderBy());
            }
            return rows;
        }
        // a plug-in's provider reads the list's filters and order too
        provider.setList(meta.getNumber(), new ArrayList<>(filters), setFilter(filters).getOrderBy());
        return new ArrayList<>(provider.getData(0, PAGE_SIZE));
    }

    /** The plug-ins set the list's filters and order. */
    private SetFilterEvent setFilter(List<QFilter> filters) {
        SetFilterEvent e = new SetFilterEvent(this, new ArrayList<>(filters));
        each(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        });
        return e;
    }

    /** The user selects rows by id. */
    public void select(List<Object> ids) {
        selected.clear();
        ids.forEach(id -> selected.add(Values.pk(meta.getEntityType(), id)));
        if (((ListShowParameter) showParameter).isLookUp()) {
            returnDataToParent(named(new ListSelectedRowCollection(selected)));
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
        // This stub only records a message and reloads nothing, unlike the platform's list, which
        // reloads its rows on refresh. Here getRows reads the rows afresh on every call anyway.
        show("list refreshed");
    }

    @Override
    protected void execute(FormOperate operate, OperationResult result) {
        String type = operate.getType();
        if ("new".equals(type)) {
            showNewBill();
            return;
        }
        if (type.startsWith("statusconvert:")) {
            for (Object id : selected) {
                DynamicObject row = Store.load(meta.getNumber(), id);
                convertStatus(row, type);
                Store.save(row);
            }
            result.getSuccessPkIds().addAll(selected);
            show("list refreshed");
            return;
        }
        // Any other operation type returns here with no effect and no success ids, unlike the
        // platform, which runs whatever operation the entity defines.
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
        rows.forEach(row -> lines.add("  " + (columns.isEmpty() ? Rows.print(row) : "id=" + row.getPkValue() + cells(row))));
        // a tree list shows its tree too
        meta.getControls().keySet().stream().filter(key -> getControl(key) instanceof kd.bos.form.control.TreeView)
                .forEach(key -> lines.add("  tree " + key + ": " + ((kd.bos.form.control.TreeView) getControl(key)).describe()));
        return lines;
    }

    /**
     * The user clicks a hyperlink cell of a row of the list (row index on the page): the list
     * plug-ins hear it; unless one cancels, the row is opened.
     */
    @Override
    public void hyperLinkClick(String fieldName, int row) {
        hyperLinkClick(fieldName, row, getRows().get(row).getPkValue());
    }

    /** A click on the hyperlink cell of the row (its index on the page) whose pk is given. */
    private void hyperLinkClick(String fieldName, int row, Object pk) {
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

    /** A click on the hyperlink cell of a field in the row of the id: the row becomes the selection. */
    public void hyperLinkClick(String fieldName, Object id) {
        select(List.of(id));
        List<DynamicObject> rows = getRows();
        for (int row = 0; row < rows.size(); row++) {
            Object pk = rows.get(row).getPkValue();
            if (String.valueOf(pk).equals(String.valueOf(id))) {
                hyperLinkClick(fieldName, row, pk);
                return;
            }
        }
    }

    /** A double click on the row of the id: the row becomes the selection. */
    public void doubleClick(Object id) {
        select(List.of(id));
        kd.bos.list.events.ListRowClickEvent evt = new kd.bos.list.events.ListRowClickEvent(this,
                new kd.bos.entity.datamodel.ListSelectedRow(Values.pk(meta.getEntityType(), id)));
        each(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).listRowDoubleClick(evt);
            }
        });
        if (!evt.isCancel()) {
            show("opens row " + id);
        }
    }

    public String getBillFormId() {
        return meta.getNumber();
    }

    /** The picked rows with their names and numbers, where the entity has them. */
    private ListSelectedRowCollection named(ListSelectedRowCollection rows) {
        for (ListSelectedRow row : rows) {
            DynamicObject data = Store.load(meta.getNumber(), row.getPrimaryKeyValue());
            if (data != null) {
                row.setName(data.containsProperty("name") ? data.getString("name") : null);
                row.setNumber(data.containsProperty("number") ? data.getString("number") : null);
            }
        }
        return rows;
    }

    private List<kd.bos.list.IListColumn> columns = new ArrayList<>();

    /**
     * The list's columns from its metadata ("listColumns": field paths, and "key:op1|op2" for an
     * operation column with its operations); the plug-ins may drop some before they are shown.
     */
    private void createColumns() {
        columns = new ArrayList<>();
        for (String spec : meta.getList("listColumns")) {
            int colon = spec.indexOf(':');
            columns.add(colon < 0 ? new kd.bos.list.ListColumn(spec)
                    : new kd.bos.list.ListOperationColumn(spec.substring(0, colon), List.of(spec.substring(colon + 1).split("\\|"))));
        }
        kd.bos.form.events.BeforeCreateListColumnsArgs args = new kd.bos.form.events.BeforeCreateListColumnsArgs(columns);
        each(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListColumns(args);
            }
        });
    }

    /** The row's cells as the plug-ins format them (packageData); nothing for a list without columns. */
    private String cells(DynamicObject row) {
        if (columns.isEmpty()) {
            return "";
        }
        List<String> cells = new ArrayList<>();
        for (kd.bos.list.IListColumn column : columns) {
            Object desc;
            Object value;
            if (column instanceof kd.bos.list.ListOperationColumn) {
                desc = new kd.bos.list.column.ListOperationColumnDesc(column.getKey());
                List<kd.bos.form.operatecol.OperationColItem> items = new ArrayList<>();
                ((kd.bos.list.ListOperationColumn) column).getOperationKeys().forEach(key -> items.add(new kd.bos.form.operatecol.OperationColItem(key)));
                value = items;
            } else {
                desc = new kd.bos.entity.list.column.ColumnDesc(column.getKey(), column.getKey());
                value = valueOf(row, column.getKey());
            }
            kd.bos.entity.datamodel.events.PackageDataEvent e = new kd.bos.entity.datamodel.events.PackageDataEvent(desc, row, value);
            each(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).packageData(e);
                }
            });
            cells.add(column.getKey() + "=" + cellText(e.getFormatValue()));
        }
        return " | " + String.join(", ", cells);
    }

    private static Object valueOf(DynamicObject row, String path) {
        try {
            return row.get(path);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String cellText(Object value) {
        if (value instanceof List && !((List<?>) value).isEmpty() && ((List<?>) value).get(0) instanceof kd.bos.form.operatecol.OperationColItem) {
            List<String> shown = new ArrayList<>();
            for (Object item : (List<?>) value) {
                kd.bos.form.operatecol.OperationColItem op = (kd.bos.form.operatecol.OperationColItem) item;
                if (op.isVisible()) {
                    shown.add(op.getOperationKey() + (op.isLocked() ? "(locked)" : ""));
                }
            }
            return shown.toString();
        }
        return Values.format(value);
    }

    /** The list's plug-ins hear a toolbar item about to be clicked, as the toolbar's listeners do. */
    @Override
    protected void fireBeforeItemClick(kd.bos.form.control.events.BeforeItemClickEvent before) {
        each(p -> {
            if (!((Toolbar) before.getSource()).hasItemClickListener(p)) {
                p.beforeItemClick(before);
            }
        });
        super.fireBeforeItemClick(before);
    }

    /** Operation "new": the entity's bill form opens to add a row, its parameter first given to the list plug-ins. */
    private void showNewBill() {
        kd.bos.bill.BillShowParameter parameter = new kd.bos.bill.BillShowParameter();
        parameter.setFormId(meta.getNumber());
        parameter.setStatus(kd.bos.bill.OperationStatus.ADDNEW);
        kd.bos.list.events.BeforeShowBillFormEvent e = new kd.bos.list.events.BeforeShowBillFormEvent(this, parameter);
        each(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeShowBill(e);
            }
        });
        showForm(parameter);
    }

    /** The data provider the list's metadata names ("listDataProvider"), as the host installs a list's own provider. */
    private static ListDataProvider defaultProvider(String className) {
        try {
            return (ListDataProvider) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plug-ins give the list its data provider (when it opens, and afresh when a tree list's node is clicked). */
    public void reloadDataProvider() {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(getControl("billlistap"));
        if (meta.getString("listDataProvider") != null) {
            args.setListDataProvider(defaultProvider(meta.getString("listDataProvider")));
        }
        each(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListDataProvider(args);
            }
        });
        provider = args.getListDataProvider();
    }

    /** The data provider the list takes its rows from now. */
    public ListDataProvider getProvider() {
        return provider;
    }
}
