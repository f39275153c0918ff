// Stand-in for the host platform: the grid that shows an entry's rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {

    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final Map<String, Map<String, Object>> columnProperties = new TreeMap<>();
    private int[] selectedRows = new int[0];

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public void fireHyperLinkClick(String fieldName, int rowIndex) {
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, rowIndex);
        new ArrayList<>(hyperLinkListeners).forEach(l -> l.hyperLinkClick(evt));
    }

    /** Sets a property of a column as the browser shows it (e.g. "isFixed"). */
    public void setColumnProperty(String fieldKey, String property, Object value) {
        columnProperties.computeIfAbsent(fieldKey, k -> new TreeMap<>()).put(property, value);
    }

    public Map<String, Map<String, Object>> getColumnProperties() {
        return columnProperties;
    }

    /** The user (or a plug-in) selects rows of the grid; focus is the row the user is on. */
    public void selectRows(int[] rows, int focus) {
        selectedRows = rows.clone();
        getView().getModel().setEntryCurrentRowIndex(getKey(), focus);
    }

    /** Selects the rows; -1 clears the selection. */
    public void selectRows(int... rows) {
        selectedRows = rows.length == 1 && rows[0] < 0 ? new int[0] : rows.clone();
    }

    /**
     * The browser asks for the rows under these column filters ({"FieldName", "Compare", "Value"});
     * a field without a compare is no longer filtered, so its filter leaves the entry's query param.
     */
    public void getGridDataByFilter(List<Map<String, List<Object>>> filters) {
        String cacheKey = "entryQueryParam." + getKey();
        String json = getView().getPageCache().get(cacheKey);
        if (json == null) {
            return;
        }
        EntryQueryParam param = SerializationUtils.fromJsonString(json, EntryQueryParam.class);
        filters.stream().filter(filter -> filter.get("Compare").isEmpty())
                .forEach(filter -> param.getFilterItems().removeIf(item -> filter.get("FieldName").contains(item.getPropName())));
        getView().getPageCache().put(cacheKey, SerializationUtils.toJsonString(param));
    }

    /** Clears the grid's state: no row is selected. */
    public void clearEntryState() {
        selectedRows = new int[0];
    }

    /** The model deleted these rows (sorted): they leave the selection, the selected rows below them move up. */
    public void rowsDeleted(int[] deleted) {
        selectedRows = Arrays.stream(selectedRows).filter(row -> Arrays.binarySearch(deleted, row) < 0)
                .map(row -> row - (int) Arrays.stream(deleted).filter(gone -> gone < row).count()).toArray();
    }

    public int[] getSelectRows() {
        return selectedRows.clone();
    }

    /** The grid's state: the selected rows. */
    public EntryState getEntryState() {
        return new EntryState(getSelectRows(), this);
    }

    /** The rows the grid shows. */
    public EntryData getEntryData() {
        return new EntryData(getView().getModel().getEntryEntity(getKey()).toArray(new DynamicObject[0]));
    }

    /** Stand-in for the host platform: the state of an entry grid. */
    public static class EntryState extends AbstractGrid.GridState {

        private final int[] selectedRows;

        EntryState(int[] selectedRows, EntryGrid grid) {
            super(grid);
            this.selectedRows = selectedRows;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }
    }

    /** Stand-in for the host platform: the rows an entry grid shows. */
    public static class EntryData {

        private final DynamicObject[] dataEntitys;

        EntryData(DynamicObject[] dataEntitys) {
            this.dataEntitys = dataEntitys;
        }

        public DynamicObject[] getDataEntitys() {
            return dataEntitys;
        }
    }

    private final List<kd.bos.form.control.events.RowClickEventListener> rowClickListeners = new ArrayList<>();

    /** A click listener that also hears row clicks (RowClickEventListener) gets them too. */
    @Override
    public void addClickListener(kd.bos.form.control.events.ClickListener listener) {
        super.addClickListener(listener);
        if (listener instanceof kd.bos.form.control.events.RowClickEventListener) {
            addRowClickListener((kd.bos.form.control.events.RowClickEventListener) listener);
        }
    }

    public void addRowClickListener(kd.bos.form.control.events.RowClickEventListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    /** The user clicked a row. */
    public void fireRowClick(int row) {
        kd.bos.form.control.events.RowClickEvent evt = new kd.bos.form.control.events.RowClickEvent(this, row);
        new ArrayList<>(rowClickListeners).forEach(l -> l.entryRowClick(evt));
    }

    /** The entry the grid shows (the grid's key is its entry's). */
    public String getEntryKey() {
        return entryKey != null ? entryKey : getKey();
    }

    private String entryKey;
    private boolean splitPage;
    private int pageRow;
    private kd.bos.entity.datamodel.IDataModel model;

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    /** Whether the grid shows its rows a page at a time, pageRow rows a page. */
    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    public boolean isSplitPage() {
        return splitPage;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    public int getPageRow() {
        return pageRow;
    }

    public void setModel(kd.bos.entity.datamodel.IDataModel model) {
        this.model = model;
    }

    /** The model the grid shows, its form's unless one was given. */
    public kd.bos.entity.datamodel.IDataModel getModel() {
        return model != null || getView() == null ? model : getView().getModel();
    }

    /** The form binds its data (or refreshes the grid): the grid puts its rows into the model; a plain grid shows the model's. */
    public void bindData() {
    }

    /** The user turns to another page of the grid (from 1); the grid binds that page. */
    public void turnPage(int pageIndex) {
        getEntryState().setCurrentPageIndex(pageIndex);
        // bindData has an empty body in this stub, so turning a page only records the new page
        // index in the page cache and binds no rows. The host platform binds the rows of that page
        // here.
        bindData();
    }

    /** Whether the grid keeps the user from selecting rows; the stand-in lets rows be selected either way. */
    public void setStopSelectRow(boolean stop) {
    }

    private final List<kd.bos.entity.datamodel.events.PackageDataListener> packageDataListeners = new ArrayList<>();

    /** Hears the formatting of the grid's cells (the operation column's items among them). */
    public void addPackageDataListener(kd.bos.entity.datamodel.events.PackageDataListener listener) {
        packageDataListeners.add(listener);
    }
}
