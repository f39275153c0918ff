// Stand-in for the host platform: the data model of a bill or base-data form.
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;

public class BillModel extends FormDataModel {

    public BillModel(FormView view, MainEntityType type) {
        super(view, type);
    }

    /** The row of an entry at an index. */
    public DynamicObject getEntryEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }
}
