// Stand-in for the host platform: the view of a bill or base-data form; its bill status is the
// form's status.
package kd.bos.mvc.bill;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {

    public BillView(FormShowParameter showParameter, FormView parent) {
        super(showParameter, parent);
    }

    public void setBillStatus(BillOperationStatus status) {
        setStatus(OperationStatus.valueOf(status.name()));
        show("bill status " + status);
    }
}
