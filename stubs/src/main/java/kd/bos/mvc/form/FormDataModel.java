// Host stand-in: the data model of an open form. Values set here are converted to the field's
// type (a base-data field takes a row or an id, which is loaded); a change is passed to the
// form's plug-ins unless the model is between beginInit and endInit.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Rows;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.dataentity.serialization.SerializationUtils;

public class FormDataModel extends AbstractFormDataModel {

    private final FormView view;
    private final MainEntityType type;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject data;
    private int initDepth;
    private final Set<String> changed = new LinkedHashSet<>();
    private final Map<String, Object> context = new HashMap<>();

    public FormDataModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    private IDataEntityProperty property(String key) {
        IDataEntityProperty property = type.findProperty(key);
        if (property == null) {
            throw new KDBizException("Field " + key + " is not on " + type.getName());
        }
        return property;
    }

    /** The row that holds a field: the header, or the given row of the field's entry. */
    private DynamicObject holder(IDataEntityProperty property, int row) {
        if (!(property.getParent() instanceof EntryType)) {
            return data;
        }
        String entry = property.getParent().getName();
        return data.getDynamicObjectCollection(entry).get(row < 0 ? currentRows.getOrDefault(entry, 0) : row);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        IDataEntityProperty property = property(key);
        Object value = holder(property, row).get(property);
        // A multi-language field the form has no text in reads as an empty text, as on the host.
        return value == null && property instanceof MuliLangTextProp ? new OrmLocaleValue(new HashMap<>()) : value;
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        IDataEntityProperty property = row >= 0 ? rowProperty(key) : property(key);
        DynamicObject holder = holder(property, row);
        Object oldRaw = holder.get(property);
        Object old = snapshot(oldRaw);
        if (property instanceof DynamicCollectionProperty) {
            Collection<?> items = value == null ? List.of() : value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : List.of(value);
            List<Object> rows = new ArrayList<>();
            items.forEach(item -> rows.add(property instanceof MulBasedataProp ? load((MulBasedataProp) property, item) : item));
            Rows.setCollection(holder, (DynamicCollectionProperty) property, rows);
        } else {
            holder.set(property, property instanceof BasedataProp ? load((BasedataProp) property, value) : value);
        }
        Object now = holder.get(property);
        if (initDepth == 0 && !Objects.equals(old, snapshot(now))) {
            changed.add(property.getDisplayName() == null ? key : property.getDisplayName().toString());
            int rowIndex = holder == data ? -1 : data.getDynamicObjectCollection(property.getParent().getName()).indexOf(holder);
            view.firePropertyChanged(new PropertyChangedArgs(property, new ChangeData[] {new ChangeData(rowIndex, holder, oldRaw instanceof DynamicObject ? oldRaw : old, now)}));
        }
    }

    /** A key of a row: "id" with a row is the row id of the form's only entry. */
    private IDataEntityProperty rowProperty(String key) {
        IDataEntityProperty property = property(key);
        List<IDataEntityProperty> entries = type.getProperties().stream().filter(p -> p instanceof EntryProp).collect(Collectors.toList());
        return property == type.getPrimaryKey() && entries.size() == 1 ? ((EntryProp) entries.get(0)).getItemType().getPrimaryKey() : property;
    }

    private static Object snapshot(Object value) {
        if (value instanceof DynamicObjectCollection) {
            return Rows.refIds((DynamicObjectCollection) value);
        }
        return Values.plain(value);
    }

    private static DynamicObject load(Object property, Object value) {
        if (value == null || value instanceof DynamicObject || Values.isEmptyId(value)) {
            return value instanceof DynamicObject ? (DynamicObject) value : null;
        }
        String ref = property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId() : ((MulBasedataProp) property).getBaseEntityId();
        DynamicObject row = Store.loadRef(ref, value);
        if (row == null) {
            throw new KDBizException("No row " + value + " in " + ref);
        }
        return row;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * includeEntry is ignored here and the one held row comes back either way, while on the host
     * true makes sure the entry rows are loaded into the returned row.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
        changed.clear();
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /**
     * Only appends an empty row and returns its index, so no plug-in hears of it; on the host,
     * adding a row calls the plug-ins' beforeAddRow and afterAddRow.
     */
    @Override
    public int createNewEntryRow(String entryKey) {
        getEntryEntity(entryKey).addNew();
        return getEntryRowCount(entryKey) - 1;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    /**
     * Only makes a new empty row: no default values are filled and no plug-in's afterCreateNewData
     * runs, as they do on the host.
     */
    @Override
    public void createNewData() {
        data = new DynamicObject(type);
        changed.clear();
    }

    @Override
    public boolean getDataChanged() {
        return !changed.isEmpty();
    }

    /**
     * Only false has an effect here: true is ignored, so getDataChanged turns true only after a
     * setValue that changed a value outside beginInit and endInit, while the host sets the flag at
     * once.
     */
    @Override
    public void setDataChanged(boolean dataChanged) {
        if (!dataChanged) {
            changed.clear();
        }
    }

    @Override
    public String getChangeDesc() {
        return String.join(", ", changed);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    /**
     * Removes the rows from the highest index down and tells the grid, but raises no plug-in
     * event, while the host calls its plug-ins' beforeDeleteRow and afterDeleteRow.
     */
    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            entry.remove(sorted[i]);
        }
        if (view.getControl(entryKey) instanceof EntryGrid) {
            ((EntryGrid) view.getControl(entryKey)).rowsDeleted(sorted);
        }
        // The rows after a deleted one move up: their seq follows their place, as the host's does.
        for (int i = 0; i < entry.size(); i++) {
            if (entry.get(i).containsProperty("seq")) {
                entry.get(i).set("seq", i + 1);
            }
        }
        currentRows.remove(entryKey);
    }

    @Override
    public void putContextVariable(String key, Object value) {
        context.put(key, value);
    }

    @Override
    public EntryQueryParam getEntryQueryParam(String entryKey) {
        String json = view.getPageCache().get("entryQueryParam." + entryKey);
        return Boolean.TRUE.equals(context.get("MODEL_BOSENTRYSERVERFILTERSORT")) && json != null
                ? SerializationUtils.fromJsonString(json, EntryQueryParam.class) : new EntryQueryParam();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    /**
     * Adds the row without any plug-in event, while the host calls its plug-ins' afterAddRow for
     * an inserted row too.
     */
    @Override
    public void insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject added = rows.addNew();
        if (row < rows.size() - 1) {
            rows.remove(rows.size() - 1);
            rows.add(row, added);
            if (added.containsProperty("seq")) {
                for (int i = 0; i < rows.size(); i++) {
                    rows.get(i).set("seq", i + 1);
                }
            }
        }
    }

    @Override
    public void createNewData(Object newObject) {
        createNewData();
        if (newObject instanceof DynamicObject) {
            data = (DynamicObject) newObject;
        }
    }
}
