// Stand-in for the host platform: an operation is about to run; a plug-in may cancel it.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;

public class BeforeDoOperationEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    /** The rows selected in the list the operation runs on (none on other forms). */
    public ListSelectedRowCollection getListSelectedData() {
        IFormView view = ((FormOperate) getSource()).getView();
        return view instanceof IListView ? ((IListView) view).getSelectedRows() : new ListSelectedRowCollection(List.of());
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
