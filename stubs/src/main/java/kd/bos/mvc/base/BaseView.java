// Stand-in for the host platform: the base of the form engine's views, with the status the form
// was opened in.
package kd.bos.mvc.base;

import kd.bos.bill.OperationStatus;
import kd.bos.form.AbstractFormView;

public abstract class BaseView extends AbstractFormView {

    public OperationStatus getStatus() {
        return getFormShowParameter().getStatus();
    }
}
