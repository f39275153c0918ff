// Stand-in for the host platform: what a bill form is opened with, including the row to show.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends kd.bos.base.BaseShowParameter {

    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
