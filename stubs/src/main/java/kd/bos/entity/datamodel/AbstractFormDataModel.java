// Stand-in for the host platform: the base of form data models, with entry rows created in bulk.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.events.IDataModelChangeListener;

public abstract class AbstractFormDataModel implements IDataModel {

    private final List<IDataModelChangeListener> changeListeners = new ArrayList<>();

    /**
     * Adds the setter's rows to the entry without telling the plug-ins; a field a shorter row leaves
     * out keeps the new row's default. Returns the new rows' indexes.
     */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] created = new int[setter.getCount()];
        beginInit();
        try {
            for (int i = 0; i < created.length; i++) {
                created[i] = createNewEntryRow(entryKey);
                for (String field : setter.getFields()) {
                    if (setter.holds(field, i)) {
                        setValue(field, setter.getValue(field, i), created[i]);
                    }
                }
            }
        } finally {
            endInit();
        }
        return created;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] created = new int[count];
        for (int i = 0; i < count; i++) {
            created[i] = createNewEntryRow(entryKey);
        }
        return created;
    }

    @Override
    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        changeListeners.add(listener);
    }
}
