// Stand-in for the host platform: the base of form data models, with entry rows created in bulk.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {

    /** Adds the setter's rows to the entry without telling the plug-ins; returns the new rows' indexes. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] created = new int[setter.getCount()];
        beginInit();
        try {
            for (int i = 0; i < created.length; i++) {
                created[i] = createNewEntryRow(entryKey);
                for (String field : setter.getFields()) {
                    setValue(field, setter.getValue(field, i), created[i]);
                }
            }
        } finally {
            endInit();
        }
        return created;
    }
}
