// Stand-in for the host platform: the data of an open form. Setting a value tells the form's
// plug-ins (propertyChanged) unless the model is between beginInit and endInit.
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.entryfilter.EntryQueryParam;

public interface IDataModel {

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    int createNewEntryRow(String entryKey);

    /** Inserts a new entry row at the index (appends when the index is past the end). */
    void insertEntryRow(String entryKey, int row);

    /** The row of the entry. */
    DynamicObject getEntryRowEntity(String entryKey, int row);

    void createNewData();

    void beginInit();

    void endInit();

    /** Whether the user changed values since the data was loaded (or marked unchanged). */
    boolean getDataChanged();

    void setDataChanged(boolean changed);

    /** The names of the fields the user changed, for a confirm box. */
    String getChangeDesc();

    /** Removes every row of the entry. */
    void deleteEntryData(String entryKey);

    /** Removes the rows of the entry at these indexes. */
    void deleteEntryRows(String entryKey, int[] rows);

    /** The row of the entry the user is on (0 when none was chosen). */
    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    /** Adds empty rows to the entry; returns their indexes. */
    int[] batchCreateNewEntryRow(String entryKey, int count);

    /** Sets a variable of the model's context (e.g. MODEL_BOSENTRYSERVERFILTERSORT: entries filtered and sorted on the server). */
    void putContextVariable(String key, Object value);

    /** The filters and sorts the user set on the entry, when entries are filtered and sorted on the server. */
    EntryQueryParam getEntryQueryParam(String entryKey);

    /** Listeners told before a value typed in a field is set. */
    void addDataModelChangeListener(IDataModelChangeListener listener);

    /** Adds the given row to the entry; returns its index. */
    default int createNewEntryRow(String entryKey, kd.bos.dataentity.entity.DynamicObject row) {
        getEntryEntity(entryKey).add(row);
        return getEntryRowCount(entryKey) - 1;
    }

    /** Deletes one row of an entry. */
    default void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    /** Makes the given data object the model's data (a new one when it is null). */
    default void createNewData(Object newObject) {
        // The given object is ignored in this stub, which only creates new data; the platform's
        // model takes the object as its data instead.
        createNewData();
    }
}
